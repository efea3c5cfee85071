package de.velvonia.metaengine.schema2;

/** Kind of catalog metadata. */
public enum MetadataKind {
    /**
     * Foreign keys.
     */
    FOREIGN_KEYS,
    /**
     * Indexes.
     */
    INDEXES,
    /**
     * Table-level metadata.
     */
    TABLE_METADATA,
    /**
     * Workload data such as statement plans.
     */
    WORKLOAD;
}
