package de.velvonia.mgr.querycloud;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Beschafft der Query Cloud die Verbindungen ihrer Quellen. Das Programm registriert eine Bruecke auf die
 * konfigurierten Server ({@link QueryCloudMgr#setDefaultConnectionProvider}); CSV-Quellen haben eine eigene.
 */
public interface ConnectionBridge {

    /**
     * Der Server-Eintrag zu einem Verweis (ueber die ID, sonst den Anzeigenamen); {@code null}, wenn es keinen gibt.
     * Eine Quelle ohne Server-Eintraege (CSV) nimmt jeden Verweis, wie er ist.
     */
    default ServerReference findSource(ServerReference reference) {
        return reference;
    }

    /** Oeffnet eine neue Verbindung zur Quelle; der Aufrufer schliesst sie. */
    Connection openConnection(ServerReference reference, String namespace) throws SQLException;

    /** Gibt es den Eintrag, zu dem sich eine Verbindung oeffnen liesse? */
    default boolean hasConnection(ServerReference reference) {
        return findSource(reference) != null;
    }

    /** Der Verweis, unter dem die Quelle gefuehrt wird. */
    default ServerReference normalizeReference(ServerReference reference) {
        return ServerReference.normalize(reference);
    }
}
