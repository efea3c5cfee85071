package de.velvonia.mgr.readonly;

import java.util.Locale;

/**
 * Wird geworfen, wenn eine Aktion auf einer als Production (read-only) markierten Verbindung Servercode aendern wuerde.
 */
public final class ProductionWriteException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String action;

    public ProductionWriteException(final String pStatement) {
        super("Blocked: this connection is marked as Production (read-only). "
                + pStatement + " would change server code and is refused. To "
                + pStatement.toLowerCase(Locale.ROOT) + " here, open the connection's properties and "
                + "turn off 'Production (read-only)' - a confirmation is required there, so this is never a "
                + "silent workaround.");
        this.action = pStatement;
    }
}
