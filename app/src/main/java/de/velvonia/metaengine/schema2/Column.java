package de.velvonia.metaengine.schema2;

/**
 * A column of a table.
 *
 */
public final class Column {

    private final String name;
    private final int    sqlType;
    private final String typeName;
    private final int    size;
    private final int    scale;
    private final String collation;
    /**
     * Three states: true is nullable, false is NOT NULL, and null is unknown.
     */
    private final Boolean nullable;

    /**
     * @param name          column name
     * @param sqlType       SQL type code from {@link java.sql.Types}
     * @param typeName      data type name
     * @param size          column size
     * @param scale         decimal digits
     * @param collation     collation, {@code null} if unknown
     * @param nullable      {@code true} = nullable, {@code false} = {@code NOT NULL},
     *                      {@code null} = unknown
     */
    public Column(String name, int sqlType, String typeName, int size, int scale,
                  String collation, Boolean nullable) {
        this.name         = name;
        this.sqlType      = sqlType;
        this.typeName     = typeName;
        this.size         = size;
        this.scale        = scale;
        this.collation    = collation;
        this.nullable     = nullable;
    }

    /**
     * The nullability: {@code false} for {@code NOT NULL}, {@code null} if unknown.
     */
    public final Boolean getNullable() {
        return this.nullable;
    }

    /**
     * Returns {@code true} only if the column is known to be nullable.
     */
    public final boolean isNullable() {
        // Unknown nullability (null) is reported as not nullable here.
        return Boolean.TRUE.equals(this.nullable);
    }

    /**
     * The column name.
     *
     */
    public final String getName() {
        return this.name;
    }

    /**
     * The SQL type code from {@link java.sql.Types}.
     *
     */
    public final int getSqlType() {
        return this.sqlType;
    }

    /**
     * The data type name.
     *
     */
    public final String getTypeName() {
        return this.typeName;
    }

    /**
     * The column size.
     *
     */
    public final int getSize() {
        return this.size;
    }

    /**
     * The decimal digits.
     *
     */
    public final int getScale() {
        return this.scale;
    }

    /**
     * The collation; {@code null} if unknown.
     *
     */
    public final String getCollation() {
        return this.collation;
    }

    /**
     * The declared data type including size and, if positive, scale, e.g. {@code DECIMAL(10,2)};
     * just the type name if the size is not positive.
     *
     */
    public final String getDeclaredType() {
        // Examples: ("DECIMAL", 10, 2) gives "DECIMAL(10,2)", ("VARCHAR", 20, 0) gives
        // "VARCHAR(20)", and ("INT", 0, 5) gives "INT". When the size is not positive the scale is
        // ignored.
        if (this.size <= 0) {
            return this.typeName;
        }
        if (this.scale > 0) {
            return this.typeName + "(" + this.size + "," + this.scale + ")";
        }
        return this.typeName + "(" + this.size + ")";
    }
}
