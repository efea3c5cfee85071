package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Table;

/** A table and one of its columns to be sampled. */
final class ColumnCandidate {
    /**
     * Holds the table the candidate column was found in.
     */
    final Table table;
    /**
     * Holds the column name as read from the table's column metadata.
     */
    final String column;

    ColumnCandidate(Table table, String column) {
        this.table = table;
        this.column = column;
    }
}
