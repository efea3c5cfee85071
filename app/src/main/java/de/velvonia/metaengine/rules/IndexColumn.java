package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.Table;

/** An index key column that can be held up against the subscript budget. */
final class IndexColumn {

   final Table table;

   final Index index;

   final String column;

   /**
    * References are kept as given. column is the name the table's Column reports.
    */
   IndexColumn(final Table table, final Index index, final String column) {
      super();

      this.table = table;
      this.index = index;
      this.column = column;
   }

}
