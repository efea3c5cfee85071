package de.velvonia.mgr;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Eine Pruefsumme: Algorithmus und Hex-Wert in Kleinbuchstaben (so vergleicht {@link #equals} Werte gleicher Art).
 */
public record Checksum(HashAlgorithm algorithm, String hex) {

    public Checksum {
        hex = hex == null ? null : hex.toLowerCase(Locale.ROOT);
    }

    /**
     * Liest eine Pruefsumme aus Text, wie ihn eine Sidecar-Datei oder der Nutzer liefert: {@code hex} oder
     * {@code hex  dateiname}. {@code null}, wenn der Text fehlt oder keinen Hex-Wert der Laenge des Algorithmus traegt.
     */
    public static Checksum parse(HashAlgorithm algorithm, String text) {
        if (algorithm == null || text == null || text.isBlank()) {
            return null;
        }
        String value = text.strip().split("\\s+", 2)[0];
        if (value.length() != algorithm.getDigestLength() || !value.chars().allMatch(HexFormat::isHexDigit)) {
            return null;
        }
        return new Checksum(algorithm, value);
    }

    /** Die Pruefsumme einer Datei. */
    public static Checksum ofFile(HashAlgorithm algorithm, Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm.getDisplayName());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(algorithm.getDisplayName() + " not available", e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return new Checksum(algorithm, HexFormat.of().formatHex(digest.digest()));
    }

    @Override
    public String toString() {
        return algorithm + " " + hex;
    }
}
