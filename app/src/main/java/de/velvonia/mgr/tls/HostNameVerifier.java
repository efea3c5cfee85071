package de.velvonia.mgr.tls;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * @see HostCheckResult
 */
public final class HostNameVerifier {

    /**
     * Prueft den Hostnamen gegen die DNS-Eintraege im Subject Alternative Name des Zertifikats.
     *
     * @throws IllegalArgumentException wenn pHost leer ist.
     */
    public static HostCheckResult matchHostName(final CertificateFingerprints pLeaf,
                                                final String pHost) {
        Objects.requireNonNull(pLeaf, "leaf");
        if (pHost == null || pHost.isBlank()) {
            throw new IllegalArgumentException("host darf nicht leer sein");
        }

        final String lGesuchtNorm = normalizeHost(pHost);
        final List<String> lDnsEntries = pLeaf.sanDnsNames();

        for (final String lPattern : lDnsEntries) {
            if (matchesDnsName(lPattern, lGesuchtNorm, isIpAddress(pHost))) {
                return new HostCheckResult(HostMatchResult.MATCH, pHost, lPattern, lDnsEntries,
                        "The host name '" + pHost
                                + "' matches the certificate's Subject Alternative Name entry 'DNS:"
                                + lPattern + "'.");
            }
        }

        // Eine IP-Adresse muss als DNS-Eintrag im Zertifikat stehen, ein IP-Eintrag genuegt nicht.
        if (isIpAddress(pHost)) {
            return new HostCheckResult(HostMatchResult.HOST_IS_IP_ADDRESS, pHost, null, lDnsEntries,
                    "This connection uses the IP address " + pHost + ". The InterSystems driver checks the "
                            + "host name against the DNS entries of the certificate only - an 'IP:' entry in "
                            + "the Subject Alternative Name is not enough for it, the address has to appear "
                            + "as a DNS entry. " + describeSanEntries(lDnsEntries)
                            + " Either connect by one of the DNS names above, or have a certificate issued "
                            + "that carries " + pHost + " as a DNS entry. The connection will most likely be "
                            + "rejected with 'SSL Failed to validate server hostname!'.");
        }

        return new HostCheckResult(HostMatchResult.NO_DNS_MATCH, pHost, null, lDnsEntries,
                "The host name '" + pHost + "' does not appear in the certificate. "
                        + describeSanEntries(lDnsEntries)
                        + " Either connect by one of the names above, or have a certificate issued that "
                        + "carries '" + pHost + "' as a DNS entry. The connection will most likely be "
                        + "rejected with 'SSL Failed to validate server hostname!' - the driver reports a "
                        + "failed host name check and a failed chain check with that same message.");
    }

    private static String describeSanEntries(final List<String> pDnsEintrage) {
        if (pDnsEintrage.isEmpty()) {
            return "The certificate carries no DNS entry at all in its Subject Alternative Name; the Common "
                    + "Name of the subject is not used for this check.";
        }
        return "The certificate is valid for: " + String.join(", ", pDnsEintrage) + ".";
    }

    /**
     * IPv4- oder IPv6-Literal. Beginnt der Host mit '[' oder enthaelt er ':', gilt er als IPv6-Literal.
     */
    public static boolean isIpAddress(final String pHost) {
        if (pHost == null || pHost.isBlank()) {
            return false;
        }
        final String lGetrimmt = pHost.trim();
        return lGetrimmt.startsWith("[") || lGetrimmt.indexOf(':') >= 0 || isIpv4Literal(lGetrimmt);
    }

    /** Prueft auf ein IPv4-Literal octet.octet.octet.octet mit Werten 0-255. */
    private static boolean isIpv4Literal(final String pHost) {
        int lOktette = 0;
        int lStart = 0;
        final int länge = pHost.length();
        while (lStart < länge) {
            int i = lStart;
            int lWert = 0;
            while (i < länge && pHost.charAt(i) >= '0' && pHost.charAt(i) <= '9') {
                lWert = lWert * 10 + (pHost.charAt(i) - '0');
                if (lWert > 255) {
                    return false;
                }
                i++;
            }
            if (i == lStart || i - lStart > 3) {
                // keine Ziffer oder mehr als drei Ziffern
                return false;
            }
            lOktette++;
            if (i < länge) {
                if (pHost.charAt(i) != '.' || ++i == länge) {
                    // kein Punkt oder Punkt am Ende
                    return false;
                }
            }
            lStart = i;
        }
        return lOktette == 4;
    }

    /**
     * Vergleicht einen DNS-Eintrag mit dem normalisierten Host. Ein Wildcard ist nur als ganzes linkes Label
     * ("*.example.com") erlaubt und deckt genau ein Label ab; fuer IP-Adressen gelten Wildcards nie.
     */
    private static boolean matchesDnsName(final String pPattern,
                                          final String pGesuchtNorm,
                                          final boolean pSuchBegriff) {
        if (pPattern == null || pPattern.isBlank()) {
            return false;
        }
        final String lPatternNorm = normalizeHost(pPattern);
        final int lSternIndex = lPatternNorm.indexOf('*');
        if (lSternIndex < 0) {
            return lPatternNorm.equals(pGesuchtNorm);
        }
        // Wildcards gelten nie fuer IP-Adressen
        if (pSuchBegriff) {
            return false;
        }
        // Nur "*." am Anfang, kein weiterer Stern ("a.*.b")
        if (lSternIndex != 0 || !lPatternNorm.startsWith("*.")
                || lPatternNorm.indexOf('*', 1) >= 0) {
            return false;
        }
        final String lRest = lPatternNorm.substring(2); // Rest nach "*."
        if (lRest.isEmpty() || lRest.startsWith(".")) {
            return false;
        }
        final int lPräfixlänge = pGesuchtNorm.length() - lRest.length() - 1; // -1 fuer den Punkt
        if (lPräfixlänge <= 0 || !pGesuchtNorm.endsWith("." + lRest)) {
            return false;
        }
        final String lLabale = pGesuchtNorm.substring(0, lPräfixlänge);
        return !lLabale.isEmpty() && lLabale.indexOf('.') < 0;
    }

    /**
     * Kleinschreibung ohne abschliessenden Punkt: "Db.Example.Com." -&gt; "db.example.com".
     */
    private static String normalizeHost(final String pHost) {
        String lNorm = pHost.trim().toLowerCase(Locale.ROOT);
        if (lNorm.length() > 1 && lNorm.endsWith(".")) {
            lNorm = lNorm.substring(0, lNorm.length() - 1);
        }
        return lNorm;
    }
}
