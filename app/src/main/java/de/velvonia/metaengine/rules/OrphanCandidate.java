package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Table;

/** A probe candidate: an undeclared reference and the table it names. */
final class OrphanCandidate {

    final Table table;
    final String column;
    final Table target;

    /**
     * target is the same-schema table that findParentTable matched to the column's name.
     */
    OrphanCandidate(Table table, String column, Table target) {
        this.table = table;
        this.column = column;
        this.target = target;
    }
}
