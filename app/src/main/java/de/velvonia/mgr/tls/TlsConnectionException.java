package de.velvonia.mgr.tls;

/**
 * @see TlsCertificateFetcher#fetchServerCertificates(String, int, int)
 */
public final class TlsConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public TlsConnectionException(final int pErrorCode, final String pMsg, final Throwable pCause) {
        super(pMsg, pCause);
        this.errorCode = pErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
