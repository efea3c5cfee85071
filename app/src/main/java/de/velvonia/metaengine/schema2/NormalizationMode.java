package de.velvonia.metaengine.schema2;

import java.util.Locale;

/**
 * Each mode has one short code and one or more long aliases; fromCode and fromAlias look them up
 * separately.
 */
public enum NormalizationMode {
    /** Code "E"; aliases "exact", "truncate". */
    EXACT         ("E",  "exact", "truncate"),
    /** Code "SU"; alias "sqlupper". */
    SQLUPPER      ("SU", "sqlupper"),
    /** Code "SS"; alias "sqlstring". */
    SQLSTRING     ("SS", "sqlstring"),
    /** Code "S"; alias "space". */
    SPACE         ("S",  "space"),
    /** Code "U"; alias "upper". */
    UPPER         ("U",  "upper"),
    /** Code "A"; alias "alphaup". */
    ALPHAUP       ("A",  "alphaup");

    private final String   code;
    private final String[] aliases;

    NormalizationMode(String code, String... aliases) {
        this.code    = code;
        this.aliases = aliases;
    }

    /**
     * Resolves an abbreviation code (case-insensitive, trimmed).
     * Returns null for null/whitespace or an unrecognized abbreviation.
     */
    public static NormalizationMode fromCode(String payload) {
        if (payload == null || payload.trim().isEmpty()) return null;
        // Codes are stored upper-case, so e.g. " su " resolves to SQLUPPER.
        String normalized = payload.trim().toUpperCase(Locale.ROOT);
        for (NormalizationMode m : values()) {
            if (m.code.equals(normalized)) return m;
        }
        return null;
    }

    /**
     * Matches a name token (case-insensitive, trimmed). Returns null when the token does not correspond
     * to a {@link NormalizationMode}.
     */
    public static NormalizationMode fromAlias(String token) {
        if (token == null || token.trim().isEmpty()) return null;
        // Aliases are stored lower-case, so "Truncate" gives EXACT. Codes are not accepted here.
        String normalized = token.trim().toLowerCase(Locale.ROOT);
        for (NormalizationMode m : values()) {
            for (String alias : m.aliases) {
                if (alias.equals(normalized)) return m;
            }
        }
        return null;
    }
}
