/*
 * Bundles a single-column bitmap index with its table and the column name, as collected by
 * BitmapFitCheck.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.Table;

final class BitmapIndexRef {
    final Table table;
    final Index index;
    final String column;

    BitmapIndexRef(Table table, Index index, String column) {
        this.table = table;
        this.index = index;
        this.column = column;
    }
}
