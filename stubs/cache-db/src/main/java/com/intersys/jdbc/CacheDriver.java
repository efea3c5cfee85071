/*
 * Stand-in for the InterSystems Caché JDBC driver (com.intersys.jdbc.CacheDriver; not InterSystems' code). It
 * reaches no server: the "instance" host:port is a folder of H2 databases, the same kind the IRIS stand-in uses
 * (standin.iris.Instance: <iris.standin.dir>/<host>_<port>/).
 */
package com.intersys.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Pattern;

import com.intersystems.jdbc.IRISDriver;

import standin.iris.Session;

/**
 * Accepts {@code jdbc:Cache://host[:port]/NAMESPACE[;...]} (scheme in any case, port 1972 when left out) and connects
 * with the properties user and password (checked against USERS); other properties (TLS and the like) are ignored.
 */
public class CacheDriver extends IRISDriver {

	static final String VERSION = "1.0.0 (stand-in)";
	private static final Pattern URL = Pattern.compile("(?i)jdbc:Cache://([^:/;?]+)(?::(\\d+))?/([^;?/]*)(.*)");

	static {
		try {
			DriverManager.registerDriver(new CacheDriver());
		} catch (SQLException ignored) {
			// only name-based loading then
		}
	}

	public CacheDriver() {
		super(URL, "Caché");
	}

	/** Connects, or null for a URL of another driver (JDBC rule). Wrong credentials or namespace: SQLException. */
	@Override
	public CacheConnection connect(String url, Properties info) throws SQLException {
		Session s = open(url, info);
		if (s == null) {
			return null;
		}
		try (var ps = s.state.prepareStatement("UPDATE PROCESSES SET ClientExecutableName = ? WHERE Pid = ?")) {
			// the process list shows this driver's client name
			ps.setString(1, com.intersys.util.MachineInfo.exeName);
			ps.setLong(2, s.pid);
			ps.executeUpdate();
		} catch (SQLException e) {
			s.close();
			throw e;
		}
		return new CacheConnection(s);
	}
}
