package de.velvonia.metaengine.probe;

/** Deduplication key for column-level probes. */
public final class ProbeKeys {

  /**
   * Key for the deduplication of column-level probes.
   * <p>
   * The schema and table names are prefixed with their length, so that names containing
   * the separator do not collide.
   * </p>
   */
  public static String dedupKey(String schema, String table, String column) {
    var s = (schema == null ? "" : schema.toUpperCase(java.util.Locale.ROOT));
    var t = (table == null ? "" : table.toUpperCase(java.util.Locale.ROOT));
    var c = (column == null ? "" : column.toUpperCase(java.util.Locale.ROOT));
    // Upper-casing makes keys ignore case, and null counts the same as "". For example, ("a|b",
    // "c", "x") gives "3:A|B|1:C|X". The column needs no length prefix because it comes last.
    return s.length() + ":" + s + "|" + t.length() + ":" + t + "|" + c;
  }

  @Override
  public final String toString() {
    // Calling toString always throws a NullPointerException.
    throw null;
  }
}
