package de.velvonia.mgr.tls;

/**
 * Fehlercodes einer {@link CertificateLoadException}.
 */
public final class CertificateErrorCodes {

    /** Die Datei fehlt, ist keine regulaere Datei, ist zu gross oder nicht lesbar. */
    public static final int FILE_UNREADABLE = 1;

    /** Der Inhalt ist kein X.509-Zertifikat (PEM, DER, PKCS#7). */
    public static final int NOT_A_CERTIFICATE = 2;

    /** Die Datei enthaelt einen privaten Schluessel und wird nicht importiert. */
    public static final int PRIVATE_KEY_PRESENT = 3;

    /** Die Datei liess sich nicht als Truststore (PKCS#12, JKS) oeffnen. */
    public static final int KEY_STORE_UNREADABLE = 4;

    private CertificateErrorCodes() {
    }
}
