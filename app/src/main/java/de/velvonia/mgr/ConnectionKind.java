package de.velvonia.mgr;

/**
 * Art der Verbindung, die ein Manager bedient.
 */
public enum ConnectionKind {
	JDBC, IRIS, CACHE, QUERY_CLOUD
}
