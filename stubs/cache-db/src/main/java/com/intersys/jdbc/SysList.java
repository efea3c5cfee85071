/*
 * Stand-in for the Caché JDBC driver's com.intersys.jdbc.SysList (not InterSystems' code): a $LIST value.
 */
package com.intersys.jdbc;

/** The raw bytes of a $LIST (read through SysListProxy). */
public class SysList {

	byte[] bytes = new byte[0];

	SysList() {
	}
}
