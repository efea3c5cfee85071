package de.velvonia.metaengine.schema2;

import java.util.Comparator;

/**
 * Immutable; withScore and withScope return new instances and leave the receiver unchanged.
 */
public final class IndexEntry {
//region Sorted collection
    public static final Comparator<IndexEntry> ORDER = //
            Comparator.comparing(IndexEntry::getType) //
                    .thenComparing(Comparator.comparingDouble(IndexEntry::getScore).reversed()) //
                    .thenComparing(e -> null == e.schema ? "" : e.schema, String.CASE_INSENSITIVE_ORDER) //
                    .thenComparing(e -> null == e.table ? "" : e.table, String.CASE_INSENSITIVE_ORDER) //
                    .thenComparing(IndexEntry::getName) //
                    .thenComparing(e -> null == e.column ? "" : e.column, String.CASE_INSENSITIVE_ORDER);
//endregion Sorted collection



    // ── Members ─────────────────────────────────────────
    private final String name;
    private final Severity type;
    private final String schema;
    private final String table;
    private final String column; // may be null
    private final String description;
    private final String note; // optional note
    private final String detail; // optional detail
    private final ProfileLevel scope;
    /**
     * Impact / priority score. Negative means no score yet.
     */
    private final double score;

    // ── Constructor ─────────────────────────────────────
    public IndexEntry(String name, Severity type, String schema, String table, String column, String description,
            String note, String detail) {
        // Entries built publicly always start at scope T0_CATALOG and unscored (-1).
        this(name, type, schema, table, column, description, note, detail, ProfileLevel.T0_CATALOG);
    }

    private IndexEntry(String name, Severity type, String schema, String table, String column, String description,
            String note, String detail, ProfileLevel scope) {
        this(name, type, schema, table, column, description, note, detail, scope, -1);
    }

    private IndexEntry(String name, Severity type, String schema, String table, String column, String description,
            String note, String detail, ProfileLevel scope, double score) {
        this.name = name;
        this.type = type;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.description = description;
        this.note = note;
        this.detail = detail;
        // A null scope falls back to T0_CATALOG, so getScope never returns null.
        this.scope = scope == null ? ProfileLevel.T0_CATALOG : scope;
        this.score = score;
    }

    /** Impact / priority score; negative when unscored. */
    public double getScore() { return score; }

    /** True when this entry carries a score. */
    public boolean hasScore() { return score >= 0; }

    /** Returns a copy with the given score; the receiver is unchanged. */
    public IndexEntry withScore(double s) {
        // Negative values are ignored, so a score can be set or changed but never cleared back to
        // unscored.
        if (s < 0 || s == this.score) return this;
        return new IndexEntry(name, type, schema, table, column, description, note, detail, scope, s);
    }

    public ProfileLevel getScope() { return scope; }

    /** Returns a copy with the given scope; the receiver is unchanged. */
    public IndexEntry withScope(ProfileLevel s) {
        // A null scope is ignored rather than resetting to the default.
        if (this.scope == s || s == null) return this;
        return new IndexEntry(name, type, schema, table, column, description, note, detail, s, score);
    }

    // ── Getters ──
    public String getName() { return name; }
    public Severity getType() { return type; }
    public String getSchema() { return schema; }
    public String getTable() { return table; }
    public String getColumn() { return column; }
    public String getDescription() { return description; }
    public String getNote() { return note; }
    public String getDetail() { return detail; }

    // ── Public data API ───────────────────────────────────

    /** Returns the qualified table name, or null when table is not set. */
    public String qualifiedTable() {
        if (table == null)
            return null;
        // An empty schema counts as missing: ("", "T") gives "T", while ("S", "T") gives "S.T".
        return (schema != null && !schema.isEmpty()) ? schema + "." + table : table;
    }

    /** Returns a one-line description prefixed with the qualified table name, if any. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        String tbl = qualifiedTable();
        if (tbl != null)
            sb.append(tbl).append(": ");
        sb.append(description);
        return sb.toString();
    }

    @Override
    public String toString() {
        return name + " [" + type + "] " + describe();
    }
}
