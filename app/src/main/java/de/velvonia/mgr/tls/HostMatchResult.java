package de.velvonia.mgr.tls;

/**
 * Ergebnis der Pruefung eines Hostnamens gegen die DNS-Eintraege eines Zertifikats.
 */
public enum HostMatchResult {

    /** Ein DNS-Eintrag passt zum Host. */
    MATCH,

    /** Kein DNS-Eintrag passt zum Host. */
    NO_DNS_MATCH,

    /** Der Host ist eine IP-Adresse, die in keinem DNS-Eintrag steht. */
    HOST_IS_IP_ADDRESS
}
