/*
 * Fixed set of Query Cloud failure kinds, each carrying a five-character SQL state that
 * QueryCloudException reports through getSQLState.
 */
package de.velvonia.mgr.querycloud;

public enum ErrorCode {
    UNKNOWN_OBJECT("SDL01"),
    SOURCE_OFFLINE("SDL02"),
    LICENSE_BLOCKED("SDL03"),
    TYPE_UNSUPPORTED("SDL04"),
    PLANNING_FAILED("SDL05"),
    CODEGEN_FAILED("SDL06"),
    RESOURCE_EXHAUSTED("SDL07");

    private final String sqlState;

    private ErrorCode(String sqlState) {
        this.sqlState = sqlState;
    }

    public String getSqlState() {
        return this.sqlState;
    }
}
