/*
 * Builds a value record from an X.509 certificate: `of` collects the dNSName entries of the
 * subject alternative names and pairs them with `fingerprintOf`, a SHA-256 digest over the DER
 * encoding written as upper-case hex pairs joined by colons. The compact constructor copies the
 * name list, so every instance holds an unmodifiable list.
 */
package de.velvonia.mgr.tls;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;

/**
 * SHA-256-Fingerprint und DNS-Eintraege (Subject Alternative Name) eines Zertifikats.
 *
 * @param sha256      Fingerprint als "AB:CD:..."
 * @param sanDnsNames die DNS-Eintraege des SAN in Zertifikatsreihenfolge
 */
public record CertificateFingerprints(String sha256, List<String> sanDnsNames) {

    /** SAN-Typ dNSName nach RFC 5280. */
    private static final int SAN_DNS_NAME = 2;

    public CertificateFingerprints {
        // List.copyOf throws on a null list or a null entry.
        sanDnsNames = List.copyOf(sanDnsNames);
    }

    public static CertificateFingerprints of(final X509Certificate pZertifikat) {
        final List<String> lDnsNamen = new ArrayList<>();
        try {
            // The JDK returns null here when the certificate has no SAN extension, hence the check
            // below.
            final Collection<List<?>> lSan = pZertifikat.getSubjectAlternativeNames();
            if (lSan != null) {
                for (final List<?> lEintrag : lSan) {
                    // Each entry is a list of type code, then value; only type 2 with a String
                    // value is kept, other name types are skipped.
                    if (lEintrag.size() >= 2 && Integer.valueOf(SAN_DNS_NAME).equals(lEintrag.get(0))
                            && lEintrag.get(1) instanceof String) {
                        lDnsNamen.add((String) lEintrag.get(1));
                    }
                }
            }
        } catch (final CertificateParsingException e) {
            // SAN nicht lesbar - keine DNS-Eintraege
        }
        // An unparsable SAN leaves the list empty, but the fingerprint is still computed.
        return new CertificateFingerprints(fingerprintOf(pZertifikat), lDnsNamen);
    }

    /**
     * SHA-256 ueber die DER-Kodierung, als Hex-Paare mit ':' getrennt.
     */
    public static String fingerprintOf(final X509Certificate pZertifikat) {
        try {
            final byte[] lDigest = MessageDigest.getInstance("SHA-256").digest(pZertifikat.getEncoded());
            // A 32-byte digest gives 32 hex pairs and 31 colons, 95 characters.
            return HexFormat.ofDelimiter(":").withUpperCase().formatHex(lDigest);
        } catch (final NoSuchAlgorithmException | CertificateEncodingException e) {
            // Every Java platform must offer SHA-256, so this is reached mainly when the
            // certificate cannot be encoded.
            throw new IllegalStateException("Fingerprint nicht berechenbar: " + e.getMessage(), e);
        }
    }
}
