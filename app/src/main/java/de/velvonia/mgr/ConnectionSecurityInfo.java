package de.velvonia.mgr;

import de.melbedor.cachemonitor.config.Server;

import java.sql.SQLException;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Wirksame Transportsicherung und Anmeldeart einer Verbindung, wie sie aus URL, TLS-Option und Eigenschaften folgt.
 *
 * @param tlsMode        die TLS-Option der Verbindung
 * @param tlsProperties  die Verschluesselungs-Eigenschaften, die der Treiber erhaelt (leer: Treibervorgabe)
 * @param authentication die Anmeldeart
 */
public record ConnectionSecurityInfo(Server.TlsMode tlsMode, String tlsProperties, String authentication) {

	public static ConnectionSecurityInfo of(String jdbcUrl, Server server, Properties properties) {
		Properties effective = new Properties();
		effective.putAll(properties);
		String tls;
		try {
			TlsConnectionOptions.applyJdbc(jdbcUrl, server, effective);
			TreeMap<Object, Object> keys = new TreeMap<>();
			for (String key : effective.stringPropertyNames()) {
				String lower = key.toLowerCase(java.util.Locale.ROOT);
				if (lower.contains("ssl") || lower.contains("encrypt") || lower.contains("certificate")
						|| lower.equals(TlsConnectionOptions.ISYS_SECURITY_LEVEL)) {
					keys.put(key, effective.getProperty(key));
				}
			}
			tls = keys.isEmpty() ? "" : keys.toString();
		} catch (SQLException e) {
			tls = e.getMessage();
		}
		// Die Anmeldearten gibt es nur beim SQL-Server-Treiber; sonst meldet sich die Verbindung mit Benutzer und Passwort an.
		boolean sqlServer = TlsConnectionOptions.familyOfJdbcUrl(jdbcUrl) == TlsConnectionOptions.Family.SQL_SERVER;
		return new ConnectionSecurityInfo(server.getTlsMode(), tls,
				sqlServer ? AzureConnectionSupport.resolveAuthMode(jdbcUrl, server).label() : "user and password");
	}

	@Override
	public String toString() {
		return "TLS " + tlsMode + (tlsProperties.isEmpty() ? " (driver default)" : " " + tlsProperties) + ", sign-in: "
				+ authentication;
	}
}
