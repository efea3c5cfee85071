/*
 * Splits a $lb(...) literal into its top-level elements as raw text, in one pass that tracks quote
 * state and parenthesis depth, so nested lists and quoted commas stay whole.
 */
package de.velvonia.mgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ListLiteralParser {

    /**
     * Parst ein {@code $lb(Elem1,Elem2,...)}-Literal und liefert die Elemente als Liste.
     * Berücksichtigt dabei:
     * <ul>
     *   <li>verschachtelte Listen (z.&nbsp;B. {@code $lb(1,$lb(2,3))})</li>
     *   <li>Anführungszeichen, ggf. mit verdoppeltem {@code ""} als Escape</li>
     * </ul>
     */
    public static List<String> parseLbList(String $lbListe) {
        // Null or anything without the $lb( prefix and closing parenthesis yields an immutable
        // empty list, not an exception.
        if ($lbListe == null || !$lbListe.startsWith("$lb(") || !$lbListe.endsWith(")")) {
            return Collections.emptyList();
        }

        // Drops the four-character "$lb(" and the final ")", so "$lb(1,2)" leaves "1,2".
        String inner = $lbListe.substring(4, $lbListe.length() - 1);
        List<String> result = new ArrayList<>();

        StringBuilder buf = new StringBuilder();
        int parenDepth = 0;
        boolean inString = false;

        for (int i = 0, n = inner.length(); i < n; i++) {
            char c = inner.charAt(i);
            if (inString) {
                if (c == '"') {
                    // A doubled quote is copied as both characters and skipped, so it neither ends
                    // the string nor is unescaped.
                    if (i + 1 < n && inner.charAt(i + 1) == '"') {
                        buf.append("\"\"");
                        i++;
                        continue;
                    } else {
                        inString = false;
                    }
                }
                buf.append(c);
                continue;
            }
            switch (c) {
                case '"' -> {
                    inString = true;
                    buf.append(c);
                }
                case '(' -> {
                    parenDepth++;
                    buf.append(c);
                }
                case ')' -> {
                    parenDepth--;
                    buf.append(c);
                }
                // Only a comma at depth zero splits: "1,$lb(2,3)" gives "1" and "$lb(2,3)".
                case ',' -> {
                    if (parenDepth == 0) {
                        result.add(buf.toString());
                        buf.setLength(0);
                    } else {
                        buf.append(c);
                    }
                }
                default -> buf.append(c);
            }
        }
        // letztes Element
        result.add(buf.toString());
        // The last element is always added, so "$lb()" yields one empty string; quotes stay in the
        // elements.
        return result;
    }
}
