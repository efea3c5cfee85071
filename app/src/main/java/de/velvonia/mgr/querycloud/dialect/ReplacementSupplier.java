/*
 * Yields the column description that SourceColumnTypeMapper substitutes for a mapped type.
 */
package de.velvonia.mgr.querycloud.dialect;

import de.velvonia.mgr.querycloud.ColumnInfo;

@FunctionalInterface
public interface ReplacementSupplier {

    ColumnInfo resolve();

}
