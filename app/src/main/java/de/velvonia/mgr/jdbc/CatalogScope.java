/*
 * Plain enum of three constants with no fields or methods.
 */
package de.velvonia.mgr.jdbc;

public enum CatalogScope {
    DRIVER_CATALOGS,
    CONNECTED_DATABASE,
    SERVER_DATABASES
    }
