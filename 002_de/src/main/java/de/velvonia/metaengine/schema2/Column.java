package de.velvonia.metaengine.schema2;

/**
 * A column of a table.
 *
 */
public final class Column {

    private final String name;
    private final int    ordinal;
    private final String typeName;
    private final int    size;
    private final int    scale;
    private final String defaultValue;
    /**
     * Three states: true is nullable, false is NOT NULL, and null is unknown.
     */
    private final Boolean nullable;

    /**
     * @param name          column name
     * @param ordinal       ordinal position in the table
     * @param typeName      data type name
     * @param size          column size
     * @param scale         decimal digits
     * @param defaultValue  default expression, {@code null} if none
     * @param nullable      {@code true} = nullable, {@code false} = {@code NOT NULL},
     *                      {@code null} = unknown
     */
    public Column(String name, int ordinal, String typeName, int size, int scale,
                  String defaultValue, Boolean nullable) {
        this.name         = name;
        this.ordinal      = ordinal;
        this.typeName     = typeName;
        this.size         = size;
        this.scale        = scale;
        this.defaultValue = defaultValue;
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
     * The ordinal position in the table.
     *
     */
    public final int getOrdinal() {
        return this.ordinal;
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
     * The default expression; {@code null} if none.
     *
     */
    public final String getDefaultValue() {
        return this.defaultValue;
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
