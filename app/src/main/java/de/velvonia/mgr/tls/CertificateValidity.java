package de.velvonia.mgr.tls;

public enum CertificateValidity {

    /** Das Zertifikat ist zum Pruefzeitpunkt gueltig. */
    VALID,

    /** notBefore liegt nach dem Pruefzeitpunkt - das Zertifikat ist noch nicht gueltig. */
    NOT_YET_VALID,

    /** notAfter liegt vor dem Pruefzeitpunkt - das Zertifikat ist abgelaufen. */
    EXPIRED
}
