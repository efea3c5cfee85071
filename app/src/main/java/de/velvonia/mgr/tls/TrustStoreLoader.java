package de.velvonia.mgr.tls;

import de.velvonia.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * <p>Liest zwei Arten von Dateien:</p>
 * <ol>
 * <li>Einzelzertifikat oder Kette in PEM, DER oder PKCS#7 ueber die X.509-CertificateFactory.</li>
 * <li>Bestehende Truststores in PKCS#12 oder JKS.</li>
 * </ol>
 *
 * <p>Zertifikatsdateien mit privatem Schluessel werden abgelehnt und gar nicht importiert.</p>
 */
public final class TrustStoreLoader {

    private static final Log logger = Log.get(TrustStoreLoader.class);

    private TrustStoreLoader() {
    }

    /**
     * Liest alle X.509-Zertifikate aus einer Zertifikatsdatei.
     */
    public static List<X509Certificate> loadCertificates(final Path pCertificateFile)
            throws CertificateLoadException {
        final byte[] lBytes = readFileBytes(pCertificateFile);

        // Dateien mit privatem Schluessel gar nicht importieren
        final String lText = new String(lBytes, StandardCharsets.ISO_8859_1);
        for (final String lZeile : lText.split("\\R")) {
            final String lgetrimmt = lZeile.trim();
            if (lgetrimmt.startsWith("-----BEGIN") && lgetrimmt.contains("PRIVATE KEY")) {
                throw new CertificateLoadException(CertificateErrorCodes.PRIVATE_KEY_PRESENT,
                        "'" + pCertificateFile.getFileName() + "' contains a private key ("
                                + lgetrimmt
                                + "). The assistant builds a TRUST store, which holds public certificates only - a "
                                + "private key would be a leak there, so the file is not imported at all. Export "
                                + "just the certificate (for example the '-----BEGIN CERTIFICATE-----' block, or a "
                                + ".cer/.der file from the Management Portal) and import that.",
                        null);
            }
        }

        // PEM, DER oder PKCS#7 (.p7b) ueber die CertificateFactory
        final List<X509Certificate> lZertifikate = new ArrayList<>();
        try {
            final CertificateFactory lFactory = CertificateFactory.getInstance("X.509");
            for (final Certificate lZ : lFactory.generateCertificates(new ByteArrayInputStream(lBytes))) {
                if (lZ instanceof X509Certificate) {
                    lZertifikate.add((X509Certificate) lZ);
                }
            }
        } catch (final CertificateException e) {
            throw new CertificateLoadException(CertificateErrorCodes.NOT_A_CERTIFICATE,
                    "'" + pCertificateFile.getFileName() + "' could not be read as a certificate. Expected a "
                            + "certificate in PEM, DER or PKCS#7 (.p7b) format. ("
                            + e.getMessage() + ")",
                    e);
        }

        if (lZertifikate.isEmpty()) {
            throw new CertificateLoadException(CertificateErrorCodes.NOT_A_CERTIFICATE,
                    "'" + pCertificateFile.getFileName() + "' does not contain an X.509 certificate. "
                            + "Expected a certificate in PEM, DER or PKCS#7 (.p7b) format - if this is a "
                            + "trust store (.p12/.jks), use the 'existing trust store' option instead.",
                    null);
        }

        logger.info("Zertifikatsdatei {} gelesen - {} Zertifikat(e), erster Fingerprint {}",
                pCertificateFile, lZertifikate.size(),
                CertificateFingerprints.fingerprintOf(lZertifikate.get(0)));
        return List.copyOf(lZertifikate);
    }

    /**
     * Oeffnet einen Truststore (PKCS#12 oder JKS) und liefert die enthaltenen Zertifikate.
     */
    public static TrustStore loadTrustStore(final Path pSpeicherpfad, final char[] pPasswort)
            throws CertificateLoadException {
        final byte[] lBytes = readFileBytes(pSpeicherpfad);

        // Typ am Dateianfang erkennen: JKS beginnt mit 0xFEEDFEED, PKCS#12 (DER) mit 0x30.
        final List<String> typen;
        if (lBytes.length >= 4
                && (lBytes[0] & 0xFF) == 0xFE
                && (lBytes[1] & 0xFF) == 0xED
                && (lBytes[2] & 0xFF) == 0xFE
                && (lBytes[3] & 0xFF) == 0xED) {
            typen = List.of("JKS");
        } else if (lBytes.length > 0 && (lBytes[0] & 0xFF) == 0x30) {
            typen = List.of("PKCS12");
        } else {
            typen = List.of("PKCS12", "JKS");
        }

        Exception lLetzter = null;
        char[] lPw = pPasswort == null ? new char[0] : pPasswort;
        for (final String lTyp : typen) {
            try {
                final KeyStore lStore = KeyStore.getInstance(lTyp);
                lStore.load(new ByteArrayInputStream(lBytes), lPw);

                final List<X509Certificate> lZertifikate = new ArrayList<>();
                for (final Enumeration<String> lAliase = lStore.aliases(); lAliase.hasMoreElements(); ) {
                    final Certificate lZ = lStore.getCertificate(lAliase.nextElement());
                    if (lZ instanceof X509Certificate) {
                        lZertifikate.add((X509Certificate) lZ);
                    }
                }
                logger.info("Truststore {} als {} geoeffnet - {} Zertifikat(e)",
                        pSpeicherpfad, lTyp, lZertifikate.size());
                return new TrustStore(pSpeicherpfad, lTyp, lZertifikate);
            } catch (final Exception e) {
                lLetzter = e;
                // naechsten Typ versuchen
                logger.debug("Truststore {} liess sich nicht als {} oeffnen: {}",
                        pSpeicherpfad, lTyp, e.toString());
            }
        }

        throw new CertificateLoadException(CertificateErrorCodes.KEY_STORE_UNREADABLE,
                typen.size() == 1 && isUnlockFailure(lLetzter)
                        ? "The password for '" + pSpeicherpfad.getFileName()
                                + "' is not correct - the file is a " + typen.get(0)
                                + " key store, but it could not be unlocked with it."
                        : typen.size() == 1
                                ? "'" + pSpeicherpfad.getFileName() + "' looks like a " + typen.get(0)
                                        + " key store, but it could not be opened. Either the password is wrong "
                                        + "or the file is damaged. (" + describeCause(lLetzter) + ")"
                                : "'" + pSpeicherpfad.getFileName() + "' could not be opened as a key store. "
                                        + "It was tried as " + String.join(" and ", typen) + " - either the "
                                        + "password is wrong, or this is not a key store file at all. ("
                                        + describeCause(lLetzter) + ")",
                lLetzter);
    }

    /**
     * Prueft, ob die Ursachenkette auf ein falsches Passwort hindeutet.
     */
    private static boolean isUnlockFailure(final Throwable pFehler) {
        for (Throwable c = pFehler; c != null && c != c.getCause(); c = c.getCause()) {
            if (c instanceof UnrecoverableKeyException) {
                return true;
            }
            final String lText = c.getMessage() == null ? "" : c.getMessage().toLowerCase(Locale.ROOT);
            if (lText.contains("password was incorrect") || lText.contains("tampered with")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Kurzbeschreibung einer Ausnahme fuer Fehlermeldungen.
     */
    private static String describeCause(final Throwable pFehler) {
        if (pFehler == null) {
            return "no further detail";
        }
        return pFehler.getClass().getSimpleName() + ": " + pFehler.getMessage();
    }

    /**
     * Liest die Datei vollstaendig; Dateien ueber 8 MiB werden abgelehnt.
     */
    private static byte[] readFileBytes(final Path pDatei) throws CertificateLoadException {
        Objects.requireNonNull(pDatei, "file");
        try {
            if (!Files.isRegularFile(pDatei)) {
                throw new CertificateLoadException(CertificateErrorCodes.FILE_UNREADABLE,
                        "'" + pDatei + "' is not a readable file.", null);
            }
            final long lGroesse = Files.size(pDatei);
            if (lGroesse > 8L * 1024 * 1024) {
                throw new CertificateLoadException(CertificateErrorCodes.FILE_UNREADABLE,
                        "'" + pDatei.getFileName() + "' is " + lGroesse + " bytes - far too large for a "
                                + "certificate or a trust store. Please pick the right file.",
                        null);
            }
            return Files.readAllBytes(pDatei);
        } catch (final IOException e) {
            throw new CertificateLoadException(CertificateErrorCodes.FILE_UNREADABLE,
                    "'" + pDatei + "' could not be read: " + e.getMessage(), e);
        }
    }
}
