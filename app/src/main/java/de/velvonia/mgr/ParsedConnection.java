package de.velvonia.mgr;

import de.melbedor.cachemonitor.config.Server;

import java.util.List;

/**
 * Ergebnis von {@link ConnectionStringParser#parse(String)}: die JDBC-URL und ihre Teile samt Hinweisen.
 */
public record ParsedConnection(String jdbcUrl, String host, String port, String database, String userName, String password,
		Server.CloudTarget cloudTarget, List<String> notes) {
}
