package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.Table;

/** A table, one of its single-column indexes and the column that index covers. */
final class SkewCandidate {
    final Table table;
    final Index index;
    final String column;

    /**
     * Each candidate stands for one index, so one column can appear in several candidates.
     */
    SkewCandidate(Table table, Index index, String column) {
        this.table = table;
        this.index = index;
        this.column = column;
    }
}
