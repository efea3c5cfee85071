/*
 * Stand-in for the InterSystems IRIS JDBC driver (com.intersystems.jdbc.IRISDriver; not InterSystems' code).
 * It reaches no server: the "instance" host:port is a folder of H2 databases (standin.iris.Instance).
 */
package com.intersystems.jdbc;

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
 * Accepts {@code jdbc:IRIS://host[:port]/NAMESPACE[;...]} (scheme in any case, port 1972 when left out) and connects
 * with the properties user and password; other properties (TLS and the like) are ignored.
 */
public class IRISDriver implements java.sql.Driver {

	static final String VERSION = "1.0.0 (stand-in)";
	private static final Pattern URL = Pattern.compile("(?i)jdbc:IRIS://([^:/;?]+)(?::(\\d+))?/([^;?/]*)(.*)");

	static {
		try {
			DriverManager.registerDriver(new IRISDriver());
		} catch (SQLException ignored) {
			// only name-based loading then
		}
	}

	private final Pattern urlForm;
	private final String product;

	public IRISDriver() {
		this(URL, "IRIS");
	}

	/** A driver of another product on the same stand-in instances: its URL form (groups host, port, namespace). */
	protected IRISDriver(Pattern urlForm, String product) {
		this.urlForm = urlForm;
		this.product = product;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && urlForm.matcher(url).matches();
	}

	/** Connects, or null for a URL of another driver (JDBC rule). Wrong credentials or namespace: SQLException. */
	@Override
	public IRISConnection connect(String url, Properties info) throws SQLException {
		Session s = open(url, info);
		return s == null ? null : new IRISConnection(s);
	}

	/** The session of a URL of this driver, or null for a URL of another driver. */
	protected Session open(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Matcher m = urlForm.matcher(url);
		m.matches();
		if (m.group(3).isBlank()) {
			throw new SQLException(product + " stand-in: the URL names no namespace: " + url, "08001");
		}
		Properties p = info == null ? new Properties() : info;
		int port = m.group(2) == null ? 1972 : Integer.parseInt(m.group(2));
		return Session.open(m.group(1), port, m.group(3), p.getProperty("user"), p.getProperty("password"), url);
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
