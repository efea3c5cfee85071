package de.velvonia.metaengine.schema2;

public enum IndexType {
    /** Regular index */
    STANDARD,

    /** Bitmap index */
    BITMAP,

    /** Extent index */
    EXTENT,

    /** Bitslice index */
    BITSLICE,

    /** Columnar index */
    COLUMNAR,

    /** iFind index, recognized by name */
    IFIND,

    /** ID key index */
    IDKEY,

    /** Unrecognized (fallback) */
    UNKNOWN;

    /** EXTENT or IDKEY → extent-like */
    public boolean isExtentLike() {
        // IDKEY counts as both extent-like and standard-like.
        return this == EXTENT || this == IDKEY;
    }

    /**
     * STANDARD, BITMAP, IDKEY, UNKNOWN → standard-like
     */
    public boolean isStandardLike() {
        return this == STANDARD || this == BITMAP || this == IDKEY || this == UNKNOWN;
    }

    /** IFIND → built on the words of a text, not on the column value */
    public boolean isExpression() {
        return this == IFIND;
    }

    /**
     * Derives the IndexType from an index's method and name. A name containing
     * "ifind" wins, then the extent and primary flags, then the method string.
     */
    public static IndexType fromDescription(String method, String indexName, boolean extent, boolean primary) {
        // IFIND is recognized by the index name
        if (null != indexName && indexName.toLowerCase().contains("ifind"))
            return IFIND;
        // The flags are consulted only when the name lacks "ifind"; extent wins over primary.
        if (extent)
            return EXTENT;
        if (primary)
            return IDKEY;
        if (method == null)
            return UNKNOWN;
        // Case-insensitive. "key" yields IDKEY even when primary is false, and any unlisted method
        // yields UNKNOWN.
        return switch (method.toLowerCase()) {
            case "bitmap" -> BITMAP;
            case "index", "collatedkey" -> STANDARD;
            case "key" -> IDKEY;
            case "bitslice" -> BITSLICE;
            case "columnar" -> COLUMNAR;
            default -> UNKNOWN;
        };
    }
}
