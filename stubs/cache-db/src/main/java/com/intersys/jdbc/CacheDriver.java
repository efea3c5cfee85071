/*
 * Stand-in for the InterSystems Caché JDBC driver (com.intersys.jdbc.CacheDriver; not InterSystems' code). It
 * reaches no server: the "instance" host:port is a folder of H2 databases, the same kind the IRIS stand-in uses
 * (standin.iris.Instance: <iris.standin.dir>/<host>_<port>/).
 */
package com.intersys.jdbc;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.iris.Session;

/**
 * Accepts {@code jdbc:Cache://host[:port]/NAMESPACE[;...]} (scheme in any case, port 1972 when left out) and connects
 * with the properties user and password (checked against USERS); other properties (TLS and the like) are ignored.
 */
public class CacheDriver implements java.sql.Driver {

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
		// loaded by class name
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && URL.matcher(url).matches();
	}

	/** Connects, or null for a URL of another driver (JDBC rule). Wrong credentials or namespace: SQLException. */
	@Override
	public CacheConnection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Matcher m = URL.matcher(url);
		m.matches();
		if (m.group(3).isBlank()) {
			throw new SQLException("Caché stand-in: the URL names no namespace: " + url, "08001");
		}
		Properties p = info == null ? new Properties() : info;
		int port = m.group(2) == null ? 1972 : Integer.parseInt(m.group(2));
		Session s = Session.open(m.group(1), port, m.group(3), p.getProperty("user"), p.getProperty("password"), url);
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

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[] { new DriverPropertyInfo("user", info == null ? null : info.getProperty("user")),
				new DriverPropertyInfo("password", null) };
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("no logger");
	}
}
