/*
 * Stand-in for the Caché JDBC driver's com.intersys.util.MachineInfo (not InterSystems' code).
 */
package com.intersys.util;

/** Facts the driver reports about the client machine. */
public final class MachineInfo {

	/**
	 * Client executable name the server shows for this client's connections (PROCESSES.ClientExecutableName of
	 * the stand-in). Static and not final, so a host program may replace it before connecting.
	 */
	public static String exeName = "java";

	private MachineInfo() {
	}
}
