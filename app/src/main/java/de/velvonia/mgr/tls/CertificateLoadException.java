package de.velvonia.mgr.tls;

/**
 * @see TrustStoreLoader
 */
public final class CertificateLoadException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public CertificateLoadException(final int pErrorCode, final String pMsg, final Throwable pCause) {
        super(pMsg, pCause);
        this.errorCode = pErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
