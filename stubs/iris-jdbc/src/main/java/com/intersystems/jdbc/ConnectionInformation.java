/*
 * Stand-in for the InterSystems IRIS JDBC driver's ConnectionInformation (not InterSystems' code).
 */
package com.intersystems.jdbc;

/** What a connection learned about the server when it connected. */
public final class ConnectionInformation {

	/** Protocol version of the connection; the stand-in talks no wire protocol and reports its own number, 1. */
	public int protocolVersion;
	/** Whether the server stores strings as Unicode (SETTINGS Unicode of the stand-in instance, default 1). */
	public boolean isUnicodeServer;

	ConnectionInformation(int protocolVersion, boolean isUnicodeServer) {
		this.protocolVersion = protocolVersion;
		this.isUnicodeServer = isUnicodeServer;
	}
}
