package de.velvonia.mgr;

/**
 * Ergebnis von {@link ConnectionCloser#close(java.sql.Connection, String)}.
 */
public enum CloseResult {

    /**
     * Es gab nichts zu tun - die Verbindung war {@code null} oder bereits geschlossen.
     */
    NOTHING_TO_DO,

    /**
     * Die Verbindung wurde ordentlich geschlossen.
     */
    CLOSED,

    /**
     * Das Schließen hat eine Ausnahme geworfen.
     */
    FAILED,

    /**
     * Das Schließen kam nicht rechtzeitig zurück oder wurde unterbrochen; die Verbindung wird per {@code abort()} abgebrochen.
     */
    ABORT_REQUESTED
}
