package de.velvonia.mgr.tls;

/**
 * Fehlercodes einer {@link TlsConnectionException}.
 */
public final class TlsErrorCode {

    /** Die TCP-Verbindung kam nicht zustande (Host, Port, Netz). */
    public static final int CONNECTION_FAILED = 1;

    /** TCP stand, aber der TLS-Handshake schlug fehl oder blieb ohne Antwort. */
    public static final int HANDSHAKE_FAILED = 2;

    /** Die Laufzeit konnte keinen TLS-Client aufbauen, oder der Server lieferte keine Kette. */
    public static final int INTERNAL_ERROR = 3;

    private TlsErrorCode() {
    }
}
