package de.velvonia.mgr.tls;

import java.util.List;

/**
 * Ergebnis der Hostnamen-Pruefung.
 *
 * @param matchedEntry der passende DNS-Eintrag, oder null ohne Treffer
 * @param dnsNames     alle DNS-Eintraege des Zertifikats
 * @param message      Erklaerung fuer den Benutzer
 * @see HostNameVerifier#matchHostName(CertificateFingerprints, String)
 */
public record HostCheckResult(HostMatchResult result, String host, String matchedEntry, List<String> dnsNames,
                              String message) {

    public HostCheckResult {
        dnsNames = List.copyOf(dnsNames);
    }
}
