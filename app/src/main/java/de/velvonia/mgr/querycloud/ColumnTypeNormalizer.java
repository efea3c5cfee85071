package de.velvonia.mgr.querycloud;

import de.velvonia.log.Log;

import java.sql.Types;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Type policy for the column metadata supplied by a foreign source: JDBC types that Calcite cannot
 * map are replaced by mappable ones, DECIMAL/NUMERIC columns get a valid precision and scale, and
 * character/binary columns without a length get a default length.
 * <p>
 * Each unmappable type is logged only once per source.
 */
public final class ColumnTypeNormalizer implements ColumnTypeMapper
{
    private static final Log LOG = Log.get(ColumnTypeNormalizer.class);

    private final String sourceName;

    /** Keys of the types that have already been logged. */
    private final Set<String> warnedKeys = ConcurrentHashMap.newKeySet();

    public ColumnTypeNormalizer(final String sourceName)
    {
        // A null or empty name becomes "?" so log lines always carry a label.
        this.sourceName = sourceName == null || sourceName.isEmpty() ? "?" : sourceName;
    }

    @Override
    public final ColumnInfo apply(final ColumnInfo qci)
    {
        if (qci == null) {

            return null;
        }

        int type = qci.getJdbcType();
        String typeName = qci.getTypeName();
        int length = qci.getPrecision();
        int scale = qci.getScale();

        // 1) Types that Calcite cannot map are replaced by mappable ones.
        final int mappedType = correctType(type);

        // Type mapping runs before the length rules below, so a CLOB reported as VARCHAR without a
        // length still gets the default of 65536.
        if (mappedType != type) {

            if (isUnrepresentableType(type)) {

                // Set.add is true only the first time, so each pair of JDBC type and type name
                // warns once per normalizer. The "w:" and "d:" prefixes keep warning and debug
                // keys apart.
                if (warnedKeys.add("w:" + qci.getJdbcType() + ":" + qci.getTypeName()))
                    LOG.warn("Source {}: column {}.{} has type {} (JDBC {}), which the query cloud cannot represent - it is handed to Calcite as JDBC type {} and shown as text", sourceName, qci.getTableName(), qci.getColumnName(), qci.getTypeName(), qci
                            .getJdbcType(), mappedType);

            } else if (LOG.isDebugEnabled() && warnedKeys.add("d:" + type)) {

                // The debug key is recorded only while debug is enabled, so turning debug on later
                // still logs the first occurrence. This key ignores the type name.
                LOG.debug("Source {} reports JDBC type {} ({}), which Calcite cannot map - reporting it as {}", sourceName, type, typeName, mappedType);
            }

            type = mappedType;
        }

        // Examples: precision 38 with scale 10 becomes 19 and 10, precision 0 becomes 19,
        // precision 5 with scale 8 becomes 5 and 5, and scale -2 becomes 0.
        if (type == Types.DECIMAL || type == Types.NUMERIC) {

            // 2) Precision 1..19, scale 0..precision.
            if (length <= 0 || length > 19)
                length = 19;

            if (scale < 0)
                scale = 0;

            if (scale > length)
                scale = length;
        }
        // 3) Character and binary columns without a length get a default length.
        else if ((type == Types.CHAR || type == Types.VARCHAR || type == Types.BINARY || type == Types.VARBINARY) && length <= 0) {

            // This also applies to types mapped to VARCHAR or VARBINARY above.
            length = 65536;
        }

        // The same instance is returned when nothing changed. typeName is never altered, so it is
        // not compared and withType keeps the source's name.
        if (type == qci.getJdbcType() && length == qci.getPrecision() && scale == qci.getScale())
            return qci;

        return qci.withType(type, typeName, length, scale);
    }

    /** Returns the JDBC type under which a column of the given type is handed to Calcite. */
    private static int correctType(final int type)
    {
        // Every type in isUnrepresentableType maps to VARCHAR here, which the warning in apply
        // relies on when it says "shown as text".
        switch (type) {
            case Types.LONGNVARCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return Types.VARCHAR;
            case Types.NCHAR:
                return Types.CHAR;
            case Types.ROWID:
            case Types.DATALINK:
            case Types.JAVA_OBJECT:
            case Types.DISTINCT:
            case Types.STRUCT:
            case Types.REF:
            case Types.SQLXML:
            case Types.REF_CURSOR:
                return Types.VARCHAR;
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return Types.VARBINARY;
            default:
                return type;
        }
    }

    /** Types that the query cloud cannot represent and only shows as text. */
    private static boolean isUnrepresentableType(final int type)
    {
        switch (type) {
            case Types.ROWID:
            case Types.DATALINK:
            case Types.JAVA_OBJECT:
            case Types.DISTINCT:
            case Types.STRUCT:
            case Types.REF:
            case Types.SQLXML:
            case Types.REF_CURSOR:
                return true;
            default:
                return false;
        }
    }
}
