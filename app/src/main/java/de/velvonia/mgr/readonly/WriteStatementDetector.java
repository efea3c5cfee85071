package de.velvonia.mgr.readonly;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Erkennt, ob ein SQL-Statement schreiben koennte. Statements, die nicht als lesend erkannt werden, gelten als
 * schreibend.
 */
public final class WriteStatementDetector {

    private static final Set<String> readOnlyKeywords = Set.of(
            "SELECT",
            "WITH",
            "SHOW",
            "EXPLAIN",
            "DESCRIBE",
            "DESC",
            "VALUES");

    /** INSERT INTO / UPDATE / DELETE FROM / MERGE INTO. */
    private static final Pattern writeKeywordPattern = Pattern.compile(
            "\\b(INSERT\\s+INTO|UPDATE|DELETE\\s+FROM|MERGE\\s+INTO)\\b",
            Pattern.CASE_INSENSITIVE);

    /** SELECT ... INTO */
    private static final Pattern intoPattern = Pattern.compile("\\bINTO\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Klassifiziert ein SQL-Statement. Leeres Statement - kein Schreibzugriff.
     */
    public static boolean isWriteStatement(final String pSql) {
        if (pSql == null || pSql.isBlank()) {
            return false;
        }
        String lKeyword = readFirstKeyword(pSql);
        if (lKeyword == null || !readOnlyKeywords.contains(lKeyword)) {
            return true;
        }
        // WITH mit nachfolgendem INSERT/UPDATE/DELETE/MERGE schreibt
        if ("WITH".equals(lKeyword) && writeKeywordPattern.matcher(pSql).find()) {
            return true;
        }
        // SELECT mit INTO legt eine Tabelle an
        return "SELECT".equals(lKeyword) && intoPattern.matcher(pSql).find();
    }

    /** Liest das erste Keyword nach Whitespace, Klammern und Kommentaren. Nicht erkennbar: null. */
    private static String readFirstKeyword(final String pSql) {
        final int lLaenge = pSql.length();
        int i = 0;
        while (i < lLaenge) {
            final char c = pSql.charAt(i);
            if (Character.isWhitespace(c) || c == '(') {

                // Whitespace und oeffnende Klammern ueberspringen
                i++;
                continue;
            }
            // "--"-Zeilenkommentar
            if (c == '-' && i + 1 < lLaenge && pSql.charAt(i + 1) == '-') {
                final int lKommentarEnde = pSql.indexOf('\n', i);
                if (lKommentarEnde < 0) {
                    return null;
                }
                i = lKommentarEnde + 1;
                continue;
            }
            // "/* ... */"-Blockkommentar
            if (c == '/' && i + 1 < lLaenge && pSql.charAt(i + 1) == '*') {
                final int lKommentarEnde = pSql.indexOf("*/", i + 2);
                if (lKommentarEnde < 0) {
                    return null;
                }
                i = lKommentarEnde + 2;
                continue;
            }
            final int lWortStart = i;
            while (i < lLaenge && (Character.isLetter(pSql.charAt(i)) || pSql.charAt(i) == '_')) {
                i++;
            }

            return i == lWortStart ? null : pSql.substring(lWortStart, i).toUpperCase(Locale.ROOT);
        }
        return null;
    }
}
