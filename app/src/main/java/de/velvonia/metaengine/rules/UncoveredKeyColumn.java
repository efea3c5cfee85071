package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.ForeignKey;
import de.velvonia.metaengine.schema2.Table;

/**
 * A single-column foreign key without index support, together with the table it
 * lives in and its column.
 */
final class UncoveredKeyColumn {

    final Table table;
    final ForeignKey foreignKey;
    final String column;

    /**
     * As NullShareSamplingCheck builds it, column is always the foreign key's only column.
     */
    UncoveredKeyColumn(Table table, ForeignKey foreignKey, String column) {
        this.table = table;
        this.foreignKey = foreignKey;
        this.column = column;
    }
}
