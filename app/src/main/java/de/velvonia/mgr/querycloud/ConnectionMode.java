package de.velvonia.mgr.querycloud;

/**
 * How a Query Cloud connection is used: {@link #INTERACTIVE} statements return at most
 * {@code maxFederationRows} rows, {@link #BULK} statements (Data Pumper) have no row limit.
 */
public enum ConnectionMode {
    INTERACTIVE,
    BULK
}
