package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.Table;

/** An index column that is suspected of being scattered across blocks. */
final class ClusteringCandidate {

   final Table table;

   final Index index;

   final String column;

   /**
    * In ClusteringCheck, column is the policy name that matched the upper-cased leading column of
    * index.
    */
   ClusteringCandidate(final Table table, final Index index,
      final String column) {
      super();

      this.table = table;
      this.index = index;
      this.column = column;
   }

}
