/*
 * Names two kinds of manager: IRIS and JDBC.
 */
package de.velvonia.mgr;

public enum ManagerType {
    IRIS,
    JDBC,
}
