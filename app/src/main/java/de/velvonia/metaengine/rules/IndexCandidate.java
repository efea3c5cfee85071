/*
 * Bundles a standard index chosen by BitmapCandidateCheck with its table and its one column name,
 * for probing.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.Table;

final class IndexCandidate {
    final Table table;
    final Index index;
    final String column;

    IndexCandidate(Table table, Index index, String column) {
        this.table = table;
        this.index = index;
        this.column = column;
    }
}
