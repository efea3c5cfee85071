/*
 * Adjusts column descriptions read from one source before use. A type name found in the
 * per-instance mapping table is swapped for the supplied replacement. On sources whose label names
 * IRIS or Cache, each column of JDBC type OTHER is also reported once in the log.
 */
package de.velvonia.mgr.querycloud.dialect;

import de.velvonia.log.Log;
import de.velvonia.mgr.querycloud.ColumnInfo;
import de.velvonia.mgr.querycloud.ColumnTypeMapper;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SourceColumnTypeMapper implements ColumnTypeMapper {

    private static final Log log = Log.get(SourceColumnTypeMapper.class);

    private final String connectionLabel;

    private final boolean treatOtherAsText;

    private final Map<String, ReplacementSupplier> typeMappings;

    /**
     * Table.column labels already warned about, kept in a concurrent set so apply can run on
     * several threads and still warn once per label.
     */
    private final Set<String> warnedColumns;

    private SourceColumnTypeMapper(String connectionLabel, boolean treatOtherAsText, Map<String, ReplacementSupplier> typeMappings) {
        this.warnedColumns = ConcurrentHashMap.newKeySet();
        this.connectionLabel = connectionLabel;
        this.treatOtherAsText = treatOtherAsText;
        this.typeMappings = typeMappings;
    }

    /**
     * "iris" or "cach" anywhere in the lower-cased label turns on the OTHER handling. Both
     * branches start with an empty mapping table, and a null label becomes "?".
     */
    public static SourceColumnTypeMapper forSource(String cachemonitorConnection) {
        String lower = cachemonitorConnection == null ? "" : cachemonitorConnection.toLowerCase(Locale.ROOT);
        boolean iris = lower.contains("iris") || lower.contains("cach");
        return iris ? new SourceColumnTypeMapper(cachemonitorConnection == null ? "IRIS" : cachemonitorConnection, true, Map.of()) : new SourceColumnTypeMapper(cachemonitorConnection == null ? "?" : cachemonitorConnection, false, Map.of());
    }

    @Override
    public ColumnInfo apply(ColumnInfo column) {
        if (column == null) {
            return null;
        } else {
            String typeName = column.getTypeName();
            if (typeName != null) {
                // Keys are looked up in upper case. A replacement that is null or the same object
                // falls through to the OTHER check.
                ReplacementSupplier supplier = this.typeMappings.get(typeName.toUpperCase(Locale.ROOT));
                if (supplier != null) {
                    ColumnInfo replacement = supplier.resolve();
                    if (replacement != null && replacement != column) {
                        log.debug("Quelle (" + this.connectionLabel + "): " + column.getTableName() + "." + column.getColumnName() + " " + typeName + " -> " + replacement.getTypeName());
                        return replacement;
                    }
                }
            }

            // 1111 is java.sql.Types.OTHER
            if (column.getJdbcType() == 1111 && this.treatOtherAsText) {
                String columnLabel = column.getTableName() + "." + column.getColumnName();
                // add returns false for a label seen before, so the warning appears once per table
                // and column for this mapper. The column itself is returned as is.
                if (this.warnedColumns.add(columnLabel)) {
                    log.warn("Quelle (" + this.connectionLabel + "): Spalte " + columnLabel + " hat den Typ '" + typeName + "', fuer den es keine Abbildung gibt - sie wird als Text behandelt.");
                }
            }

            return column;
        }
    }

}
