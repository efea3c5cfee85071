package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Column;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.IndexType;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Columnar index on a column that InterSystems stores row-wise anyway.
 *
 * <p>Streams, binary, serial and collection fields fall back to row storage under
 * columnar, so such an index is only maintained and never delivers its scan behaviour.
 */
public final class ColumnarUnsupportedTypeCheck implements ScanCheck {

    // Markers in the declared type name of fields that are stored row-wise.
    private static final String[] ROW_STORED_TYPES = {
            "%STREAM", "%LIBRARY.BINARY", "%BINARY", "%LIST", "%COLLECTION", "%SERIAL"
    };

    @Override
    public String getId() {
        return "C-META-10";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.TABLE_METADATA;
    }

    @Override
    public boolean isApplicable(Catalog catalog) {
        return catalog.isInterSystems()
                && !catalog.getReservedNames().contains("%Dictionary.CompiledIndex");
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        // Here isInterSystems() holds, so the only remaining cause is the unreadable
        // %Dictionary.CompiledIndex.
        if (catalog.isInterSystems()) {
            return "index types could not be read from %Dictionary.CompiledIndex";
        }
        return "columnar indexes only exist on InterSystems connections";
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> out = new ArrayList<IndexEntry>();
        for (Table t : catalog.getTables()) {
            // Tables for which isView() is true are skipped.
            if (t.isView()) {
                continue;
            }
            for (Index ix : t.getIndexes()) {
                if (ix.getType() != IndexType.COLUMNAR) {
                    continue;
                }
                for (String field : ix.getColumns()) {
                    Column c = t.getColumn(field);
                    if (c == null || !isUnsupported(c)) {
                        continue;
                    }
                    out.add(new IndexEntry("C-META-10", Severity.INFO,
                            t.getSchema(), t.getName(), ix.getName(),
                            "Columnar index " + ix.describe() + " covers " + c.getName()
                                    + " " + c.getDeclaredType()
                                    + ", which InterSystems stores row-wise anyway",
                            "Streams, binary, serial and collection fields fall back to row"
                                    + " storage under columnar. The index is maintained on every"
                                    + " change and delivers none of the scan behaviour it was"
                                    + " created for.",
                            "DROP INDEX " + ix.getName() + " ON " + t.getQualifiedName()));
                    // Reports at most one finding per index, naming the first unsupported field,
                    // because the recommendation drops the whole index.
                    break;
                }
            }
        }
        return out;
    }

    /** LOB and binary JDBC types, or a type name that contains a row-stored marker. */
    private static boolean isUnsupported(Column c) {
        int sqlType = c.getSqlType();
        // The JDBC type settles it first. The declared type name is only consulted when the type
        // code is not one of these LOB or binary codes.
        if (sqlType == java.sql.Types.CLOB || sqlType == java.sql.Types.NCLOB
                || sqlType == java.sql.Types.BLOB || sqlType == java.sql.Types.LONGVARBINARY
                || sqlType == java.sql.Types.VARBINARY || sqlType == java.sql.Types.BINARY) {
            return true;
        }
        String declared = c.getTypeName();
        // A null type name counts as supported unless the JDBC type already matched.
        if (declared != null) {
            String upper = declared.toUpperCase(Locale.ROOT);
            for (String marker : ROW_STORED_TYPES) {
                if (upper.contains(marker)) {
                    return true;
                }
            }
        }
        return false;
    }

}
