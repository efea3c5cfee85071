package de.velvonia.mgr.readonly;

import java.sql.SQLException;

/**
 * @see WriteStatementDetector#isWriteStatement(String)
 */
public final class UnverifiedStatementException extends SQLException {

    public UnverifiedStatementException() {
        super("Blocked: this connection is marked as Production (read-only). Statements that cannot be "
                + "recognized as read-only (SELECT/WITH/SHOW/EXPLAIN/DESCRIBE) are refused - this includes "
                + "stored procedure/function calls (CALL/EXEC/EXECUTE) and DDL, because a procedure or a "
                + "scalar function may write despite looking like a read. To run this statement, open the "
                + "connection's properties and turn off 'Production (read-only)' - a confirmation is required "
                + "there, so this is never a silent workaround.");
    }
}
