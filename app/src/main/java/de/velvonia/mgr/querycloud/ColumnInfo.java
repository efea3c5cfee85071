package de.velvonia.mgr.querycloud;

/**
 * One column as a foreign source describes it in {@code DatabaseMetaData.getColumns} (TABLE_NAME,
 * COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS). Immutable; a
 * {@link ColumnTypeMapper} hands back a changed copy made with {@link #withType}.
 */
public final class ColumnInfo
{
    private final String tableName;

    private final String columnName;

    private final int jdbcType;

    private final String typeName;

    private final int precision;

    private final int scale;

    public ColumnInfo(final String tableName, final String columnName, final int jdbcType, final String typeName,
                      final int precision, final int scale)
    {
        this.tableName = tableName;
        this.columnName = columnName;
        this.jdbcType = jdbcType;
        this.typeName = typeName;
        this.precision = precision;
        this.scale = scale;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    /** A {@link java.sql.Types} constant. */
    public int getJdbcType()
    {
        return jdbcType;
    }

    public String getTypeName()
    {
        return typeName;
    }

    /** COLUMN_SIZE: the precision of numbers, the length of text and binary columns. */
    public int getPrecision()
    {
        return precision;
    }

    /** DECIMAL_DIGITS. */
    public int getScale()
    {
        return scale;
    }

    /** The same column with another type; table and column name are kept. */
    public ColumnInfo withType(final int type, final String name, final int newPrecision, final int newScale)
    {
        return new ColumnInfo(tableName, columnName, type, name, newPrecision, newScale);
    }
}
