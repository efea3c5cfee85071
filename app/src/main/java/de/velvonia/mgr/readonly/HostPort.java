package de.velvonia.mgr.readonly;

/**
 * Host und Port einer Verbindung, als Wert verglichen.
 */
record HostPort(String host, int port) {
}
