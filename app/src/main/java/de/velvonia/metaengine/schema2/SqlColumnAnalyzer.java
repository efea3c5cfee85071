package de.velvonia.metaengine.schema2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Token scanner, not a SQL parser. A column is reported only when it resolves to exactly one table
 * of knownTables, and anything else is skipped.
 */
public final class SqlColumnAnalyzer {

    private static final Set<String> AGGREGATE_FUNCTIONS = Set.of("SUM", "AVG", "COUNT");

    /**
     * Keywords that may follow a table name in a FROM/JOIN list and are
     * therefore never taken as an alias.
     */
    private static final Set<String> SQL_KEYWORDS = Set.of(
            "WHERE", "ON", "JOIN", "LEFT", "RIGHT", "INNER", "OUTER", "FULL",
            "CROSS", "NATURAL", "GROUP", "ORDER", "HAVING", "UNION",
            "INTERSECT", "EXCEPT", "SET", "VALUES", "INTO", "SELECT",
            "FROM", "AND", "OR", "NOT", "AS", "FOR", "LIMIT", "OFFSET");

    /**
     * Analyzes a SQL text for column relevance.
     *
     * @param sql        the SQL text (may be multi-line, may contain block comments)
     * @param knownTables upper-case table name (optionally schema-qualified) → set of upper-case column names
     * @return map: table key of {@code knownTables} → TableUsage (never null, possibly empty)
     */
    public static Map<String, TableUsage> analyze(String sql, Map<String, Set<String>> knownTables) {
        Map<String, TableUsage> result = new LinkedHashMap<>();
        // knownTables must not be null. An empty map returns early because no column could
        // resolve.
        if (sql == null || sql.trim().isEmpty() || knownTables.isEmpty()) {
            return result;
        }

        // Block comments become a space so their contents yield no tokens and the tokens around
        // them stay apart; line comments are kept.
        sql = sql.replaceAll("(?s)/\\*.*?\\*/", " ");
        // Must match the upper-case table keys and column names expected in knownTables; quoted
        // identifiers are folded as well.
        sql = sql.toUpperCase(Locale.ROOT);

        StringBuilder padded = new StringBuilder(sql.length() * 2);
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // Padding splits "A.X=1" into A . X = 1, so dots and operators become separate tokens.
            // Two-character operators such as "<=" become two tokens.
            if ("(),=<>!.".indexOf(c) >= 0) {
                padded.append(' ').append(c).append(' ');
            } else {
                padded.append(c);
            }
        }

        List<String> allTokens = new ArrayList<>();
        for (String token : padded.toString().split("\\s+")) {
            if (!token.isEmpty()) {
                allTokens.add(token);
            }
        }
        // Read-only view; the helpers only read tokens by position.
        List<String> tokens = Collections.unmodifiableList(allTokens);

        // Collect alias → real table names
        Map<String, String> aliasMap = extractTableAliases(tokens, knownTables);

        // Walk tokens looking for predicate patterns
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);

            // ── Operator-based predicates ──────────────────────────
            if ("=".equals(token)) {
                // Both sides of "=" are tried. A literal or parameter on one side fails to resolve
                // and adds nothing. After "<", ">" or "!" the "=" ends a two-character operator,
                // so the right side is taken as a range.
                String prev = i > 0 ? tokens.get(i - 1) : "";
                boolean compound = "<".equals(prev) || ">".equals(prev) || "!".equals(prev);
                addByKind(result, leftOperand(tokens, i, aliasMap, knownTables), PredicateKind.EQUALITY);
                addByKind(result, rightOperand(tokens, i, aliasMap, knownTables),
                        compound ? PredicateKind.RANGE : PredicateKind.EQUALITY);
                // A function wrapper such as LOWER(col) on either operand
                // records the wrapped column.
                addReference(result, leftFunctionOperand(tokens, i, aliasMap, knownTables));
                addReference(result, rightFunctionOperand(tokens, i, aliasMap, knownTables));
            } else if ("<".equals(token) || ">".equals(token) || "!".equals(token) || "BETWEEN".equals(token)) {
                addByKind(result, leftOperand(tokens, i, aliasMap, knownTables), PredicateKind.RANGE);
                // Function-wrapped operands go to usedColumns, not to the predicate sets.
                addReference(result, leftFunctionOperand(tokens, i, aliasMap, knownTables));
                // BETWEEN: only the left operand is taken
                if (!"BETWEEN".equals(token)) {
                    addByKind(result, rightOperand(tokens, i, aliasMap, knownTables), PredicateKind.RANGE);
                    addReference(result, rightFunctionOperand(tokens, i, aliasMap, knownTables));
                }
            }

            // ── Aggregate functions ────────────────────────────────
            else if (AGGREGATE_FUNCTIONS.contains(token) && i + 1 < tokens.size() && "(".equals(tokens.get(i + 1))) {
                int j = i + 2;
                // DISTINCT and ALL are skipped, so SUM(DISTINCT X) records X. COUNT(*) records
                // nothing because "*" is not an identifier.
                while (j < tokens.size() && ("DISTINCT".equals(tokens.get(j)) || "ALL".equals(tokens.get(j)))) {
                    j++;
                }
                addByKind(result, columnAt(tokens, j, aliasMap, knownTables), PredicateKind.AGGREGATE);
            }
        }
        return result;
    }

    // ── Alias resolution ──────────────────────────────────────────

    /**
     * Maps every table name and alias in the comma-separated lists after
     * FROM and JOIN to its key in {@code knownTables} (null when unresolved).
     */
    private static Map<String, String> extractTableAliases(List<String> tokens,
            Map<String, Set<String>> knownTables) {
        Map<String, String> aliases = new LinkedHashMap<>();
        for (int i = 0; i < tokens.size(); i++) {
            // Every FROM and JOIN starts a comma-separated list. A reused alias is overwritten and
            // maps to the table read last.
            if (!"FROM".equals(tokens.get(i)) && !"JOIN".equals(tokens.get(i))) {
                continue;
            }
            int start = i + 1;
            while (true) {
                int next = readTableReference(tokens, start, aliases, knownTables);
                // Stops at a missing identifier, at the end of input or at anything but a comma.
                // E.g. "FROM A X, B Y WHERE" registers A, X, B and Y.
                if (next == start || next >= tokens.size() || !",".equals(tokens.get(next))) {
                    break;
                }
                start = next + 1;
            }
        }
        return aliases;
    }

    /**
     * Reads one table reference ({@code table} or {@code schema . table},
     * optionally followed by {@code [AS] alias}) at {@code idx} and returns
     * the index after it, or {@code idx} when no identifier is there.
     */
    private static int readTableReference(List<String> tokens, int idx, Map<String, String> aliases,
            Map<String, Set<String>> knownTables) {
        if (idx >= tokens.size() || !isIdentifier(tokens.get(idx))) {
            return idx;
        }
        String name = tokens.get(idx);
        String table;
        int next = idx + 1;
        // A qualified name resolves only through the exact "SCHEMA.TABLE" key, with no fallback to
        // a simple-name lookup.
        if (next + 1 < tokens.size() && ".".equals(tokens.get(next)) && isIdentifier(tokens.get(next + 1))) {
            String qualified = name + "." + tokens.get(next + 1);
            name = tokens.get(next + 1);
            table = knownTables.containsKey(qualified) ? qualified : null;
            next += 2;
        } else {
            table = resolveTableName(name, knownTables);
        }
        // The table's own simple name is registered as an alias, so "ORDERS . ID" resolves without
        // an explicit alias. An unresolved table maps to null.
        aliases.put(name, table);
        if (next < tokens.size() && "AS".equals(tokens.get(next))) {
            next++;
        }
        // Keywords are excluded so that in "FROM A WHERE" the WHERE is not taken as an alias.
        if (next < tokens.size() && isIdentifier(tokens.get(next)) && !SQL_KEYWORDS.contains(tokens.get(next))) {
            aliases.put(tokens.get(next), table);
            next++;
        }
        return next;
    }

    /**
     * Finds the single known table whose simple name (after the last dot)
     * equals {@code name}; null when none or more than one match.
     */
    private static String resolveTableName(String name, Map<String, Set<String>> knownTables) {
        String found = null;
        for (String key : knownTables.keySet()) {
            int dot = key.lastIndexOf('.');
            String simple = dot < 0 ? key : key.substring(dot + 1);
            if (!simple.equals(name)) {
                continue;
            }
            // A simple name shared by two schemas is ambiguous and resolves to null.
            if (found != null) {
                return null;
            }
            found = key;
        }
        return found;
    }

    /**
     * Returns the column inside a function call {@code IDENT ( col ... )}
     * that ends immediately left of an operator. Returns {@code null} if the
     * shape does not match. The closing paren is at {@code tokens.get(i-1)}.
     */
    private static ColumnRef leftFunctionOperand(List<String> tokens, int i,
            Map<String, String> aliasMap, Map<String, Set<String>> knownTables) {
        // Handles e.g. "LOWER ( T . NAME ) = ?", where the operand is read from the first token
        // after the matching open parenthesis.
        if (i - 1 < 0 || !")".equals(tokens.get(i - 1))) {
            return null;
        }
        int open = findOpenParen(tokens, i - 1);
        // Rejects -1 (no match), a parenthesis at index 0, and a parenthesis with no plain
        // function name before it.
        if (open <= 0 || !isPlainIdentifier(tokens.get(open - 1))) {
            return null;
        }
        return columnAt(tokens, open + 1, aliasMap, knownTables);
    }

    /**
     * Returns the column name in a {@code IDENT ( columnIdent )} shape
     * immediately right of an operator. The column ident is at
     * {@code i + 3} (skipping the function identifier and the open paren).
     */
    private static ColumnRef rightFunctionOperand(List<String> tokens, int i,
            Map<String, String> aliasMap, Map<String, Set<String>> knownTables) {
        // Matches only "= FN ( col", so the column must be the first token inside the parenthesis.
        int nameIdx = i + 1;
        if (nameIdx + 1 >= tokens.size()
                || !isPlainIdentifier(tokens.get(nameIdx))
                || !"(".equals(tokens.get(nameIdx + 1))) {
            return null;
        }
        return columnAt(tokens, nameIdx + 2, aliasMap, knownTables);
    }

    /** An identifier that is not an aggregate-function name. */
    private static boolean isPlainIdentifier(String token) {
        return isIdentifier(token) && !AGGREGATE_FUNCTIONS.contains(token);
    }

    /**
     * From a token index pointing at a closing paren, walks backwards to the
     * token index of the matching open paren. Returns -1 if not found.
     */
    private static int findOpenParen(List<String> tokens, int closeIdx) {
        // Walks back from the closing parenthesis. Depth returns to zero at its partner.
        int depth = 0;
        for (int p = closeIdx; p >= 0; p--) {
            String t = tokens.get(p);
            if (")".equals(t)) {
                depth++;
            } else if ("(".equals(t)) {
                depth--;
                if (depth == 0) {
                    return p;
                }
            }
        }
        return -1;
    }

    private static void addReference(Map<String, TableUsage> result, ColumnRef ref) {
        if (ref == null) {
            return;
        }
        // Entries are created on first use, so a table appears in the result only after one of its
        // columns resolved.
        TableUsage s = result.computeIfAbsent(ref.table, k -> new TableUsage());
        s.usedColumns.add(ref.column);
    }

    /**
     * Extracts the column reference ending at tokens[i-1], optionally
     * qualified as {@code ALIAS . col}.
     */
    private static ColumnRef leftOperand(List<String> tokens, int i,
            Map<String, String> aliasMap, Map<String, Set<String>> knownTables) {
        if (i - 1 < 0 || !isIdentifier(tokens.get(i - 1))) {
            return null;
        }
        String col = tokens.get(i - 1);
        String alias = null;
        // "T . COL" takes T as the qualifier; any other shape leaves the column unqualified.
        if (i - 3 >= 0 && ".".equals(tokens.get(i - 2)) && isIdentifier(tokens.get(i - 3))) {
            alias = tokens.get(i - 3);
        }
        return resolveColumn(alias, col, aliasMap, knownTables);
    }

    /**
     * Extracts the column reference starting at tokens[i+1] (col or ALIAS . col).
     */
    private static ColumnRef rightOperand(List<String> tokens, int i,
            Map<String, String> aliasMap, Map<String, Set<String>> knownTables) {
        return columnAt(tokens, i + 1, aliasMap, knownTables);
    }

    /**
     * Extracts a column reference starting at tokens[idx] (col or ALIAS . col).
     */
    private static ColumnRef columnAt(List<String> tokens, int idx,
            Map<String, String> aliasMap, Map<String, Set<String>> knownTables) {
        if (idx >= tokens.size() || !isIdentifier(tokens.get(idx))) {
            return null;
        }
        String first = tokens.get(idx);
        // E.g. "O . ID" gives alias O and column ID, while a lone "ID" is resolved by the column
        // name alone.
        if (idx + 2 < tokens.size() && ".".equals(tokens.get(idx + 1)) && isIdentifier(tokens.get(idx + 2))) {
            return resolveColumn(first, tokens.get(idx + 2), aliasMap, knownTables);
        }
        return resolveColumn(null, first, aliasMap, knownTables);
    }

    /**
     * Resolves an optional alias + column name to a {@link ColumnRef} with the
     * real table and the column name. Returns {@code null} when the
     * table cannot be resolved unambiguously.
     */
    private static ColumnRef resolveColumn(String alias, String col,
            Map<String, String> aliasMap, Map<String, Set<String>> knownTables) {
        if (alias != null) {
            // An alias missing from every FROM/JOIN list, or registered to an unresolved table,
            // yields null.
            String table = aliasMap.get(alias);
            if (table == null) {
                return null;
            }
            Set<String> cols = knownTables.get(table);
            // The column must be listed for that table. Unknown columns are dropped rather than
            // guessed.
            if (cols == null || !cols.contains(col)) {
                return null;
            }
            return new ColumnRef(table, col);
        }
        // No alias → try to resolve unambiguously: look for the column in
        // exactly one known table. A column that exists in multiple tables
        // cannot be resolved without an alias.
        String resolved = null;
        for (Map.Entry<String, Set<String>> e : knownTables.entrySet()) {
            if (e.getValue().contains(col)) {
                if (resolved != null) {
                    return null; // ambiguous → cannot resolve
                }
                resolved = e.getKey();
            }
        }
        if (resolved == null) {
            return null;
        }
        return new ColumnRef(resolved, col);
    }

    /** Adds the column to the set of the given predicate kind. */
    private static void addByKind(Map<String, TableUsage> result, ColumnRef ref, PredicateKind kind) {
        if (ref == null) {
            return;
        }
        TableUsage s = result.computeIfAbsent(ref.table, k -> new TableUsage());
        switch (kind) {
        case EQUALITY:
            s.equalityColumns.add(ref.column);
            break;
        case RANGE:
            s.rangeColumns.add(ref.column);
            break;
        case AGGREGATE:
            s.aggregateColumns.add(ref.column);
            break;
        }
    }

    private static boolean isIdentifier(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        char c = s.charAt(0);
        // Numbers such as 42 and strings starting with a single quote are never identifiers.
        // Keywords still pass this check.
        if (!Character.isLetter(c) && c != '_' && c != '%' && c != '"') {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '%' && c != '$' && c != '"') {
                return false;
            }
        }
        return true;
    }
}
