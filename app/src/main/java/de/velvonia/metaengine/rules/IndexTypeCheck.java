/*
 * Compares each single-column index's type with the column's distinct estimate from the optimiser
 * statistics and recommends switching between standard and bitmap. findings walks the tables that
 * have statistics and their non-extent, single-column indexes. A standard index on a
 * low-cardinality, non-unique, non-key column of a large table with an integer row id gets an INFO
 * under C-IDX-01. A bitmap index above MAX_DISTINCT gets a WARNING under C-IDX-02. Both codes come
 * back from getCodes and are written literally into each entry, while getId returns only the
 * first.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.FieldStats;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.IndexType;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * C-IDX-01 standard index on a low-cardinality column where a bitmap
 * would be a more efficient fit; C-IDX-02 bitmap index on a column with
 * too many distinct values.
 *
 * Precondition is measurement, not deduction: the distinct estimate comes
 * from the optimiser statistics. Without them the rule stays silent.
 * Single-column indexes only; composite indexes are outside this heuristic.
 */
public final class IndexTypeCheck implements ScanCheck {

    /** Beyond this distinct estimate the bitmap index loses its edge. */
    private static final long MAX_DISTINCT = 10_000;

    @Override
    public String getId() {
        return "C-IDX-01";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.INDEXES;
    }

    @Override
    public Set<String> getCodes() {
        return Set.of("C-IDX-01", "C-IDX-02");
    }

    @Override
    public boolean isApplicable(Catalog cat) {
        return cat.isInterSystems() && cat.hasStatistics();
    }

    @Override
    public String getSkipReason(Catalog cat) {
        // The reason assumes the check was skipped: on an InterSystems connection the missing
        // statistics must be the cause.
        return !cat.isInterSystems()
            ? "index types are only visible on InterSystems connections"
            : "no optimiser statistics available - run TUNE TABLE first (see C-META-01)";
    }

    @Override
    public List<IndexEntry> findings(Catalog cat) {
        var out = new ArrayList<IndexEntry>();
        // The row floor for C-IDX-01 comes from the catalogue's estimator, not from a constant in
        // this class.
        long minRows = cat.getEstimator().getMinRows();
        for (var t : cat.getTables()) {
            var tableStats = t.getStatistics();
            if (!tableStats.hasStatistics()) {
                continue;
            }
            for (var ix : t.getIndexes()) {
                // Extent-like and composite indexes are left out, so getColumns().get(0) below is
                // the index's only column.
                if (ix.getType().isExtentLike() || ix.getColumnCount() != 1) {
                    continue;
                }
                String column = ix.getColumns().get(0);
                // A negative estimate means there is no usable estimate for this column; the index
                // is skipped rather than guessed at.
                long distinct = tableStats.estimateRows(column);
                if (distinct < 0) {
                    continue;
                }
                if (ix.getType() == IndexType.STANDARD) {
                    // Tables with fewer rows than minRows get no C-IDX-01 advice. minRows is read
                    // once per call, before the table loop.
                    if (t.getStatistics().getRowCount() < minRows) {
                        continue;
                    }
                    // MAX_DISTINCT splits the two codes: 10,000 distinct values still count as low
                    // for a standard index, while a bitmap is flagged only from 10,001. Example: a
                    // standard index with 50 distinct values in 2,000,000 rows passes this test.
                    if (distinct > MAX_DISTINCT) {
                        continue;
                    }
                    // unique index or primary-key column: no bitmap advice
                    if (ix.isUnique() || t.getPrimaryKey().contains(column.toUpperCase(Locale.ROOT))) {
                        continue;
                    }
                    // Bitmap advice is only given when the table has an integer row id; other
                    // tables are passed over.
                    if (!t.hasIntegerRowId()) {
                        continue;
                    }
                    FieldStats fieldStats = tableStats.getColumnStatistics(column);
                    // The ratio test only runs when per-column statistics exist and carry a
                    // distinct estimate; a null FieldStats lets the index through.
                    if (fieldStats != null
                            && fieldStats.hasDistinctEstimate()
                            && fieldStats.getDistinctRatio() > 0.9) {
                        continue; // near-unique column
                    }
                    // The suggestion creates the bitmap, named after the column with a _bm suffix,
                    // before dropping the standard index.
                    out.add(new IndexEntry("C-IDX-01", Severity.INFO, t.getSchema(), t.getName(), ix.getName(),
                        "Standard index " + ix.describe() + " covers about " + distinct
                            + " distinct values in " + t.getStatistics().getRowCount() + " rows"
                            + " - a bitmap index fits this cardinality better",
                        "Bitmap indexes are the InterSystems structure for low-cardinality columns: "
                            + "they combine with AND and OR without touching the master map, which is what a standard index "
                            + "has to do.",
                        "CREATE BITMAP INDEX " + column + "_bm ON " + t.getQualifiedName() + " (" + column + ")\n"
                            + "DROP INDEX " + ix.getName() + " ON " + t.getQualifiedName()
                            + "   -- recompile the affected cached queries afterwards"));
                } else if (ix.getType() == IndexType.BITMAP && distinct > MAX_DISTINCT) {
                    // No row-count floor applies to this branch. Example: a bitmap index on a
                    // column estimated at 25,000 distinct values is reported, with a standard
                    // index named column_idx created before the bitmap is dropped.
                    out.add(new IndexEntry("C-IDX-02", Severity.WARNING, t.getSchema(), t.getName(), ix.getName(),
                        "Bitmap index " + ix.describe() + " covers about " + distinct + " distinct values"
                            + " - above the " + MAX_DISTINCT + " rule of thumb for bitmaps",
                        "Past that point a bitmap grows larger and slower than the standard index it replaced, "
                            + "and it costs more on every insert, update and delete.",
                        "CREATE INDEX " + column + "_idx ON " + t.getQualifiedName() + " (" + column + ")\n"
                            + "DROP INDEX " + ix.getName() + " ON " + t.getQualifiedName()));
                }
            }
        }
        return out;
    }
}
