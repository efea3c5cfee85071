package de.velvonia.metaengine.probe;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Deduplicated probe target: one column or key pair in one table.
 *
 * <p>Several checks with open questions about the same column are merged into one
 * probe; the identifiers of all contributing checks are kept.</p>
 *
 * @see ProbePlanner
 */
public final class ProbeTarget {
  private final String queryId;
  private final String schema;
  private final String table;
  private final String column;
  private final ProbeKind kind;
  private final String sourceId;
  private final Set<String> sourceIds;
  private final String refSchema;
  private final String refTable;

  public ProbeTarget(String queryId, String schema, String table, String column, ProbeKind kind, String sourceId) {
    // The source-ID set starts with queryId; sourceId is stored separately.
    this(queryId, schema, table, column, kind, sourceId, Set.of(queryId), null, null);
  }

  /**
   * @param refSchema (maybe {@code null}) Reference table for {@link ProbeKind#ORPHAN}
   */
  public ProbeTarget(String queryId, String schema, String table, String column, ProbeKind kind, String sourceId, String refSchema, String refTable) {
    this(queryId, schema, table, column, kind, sourceId, Set.of(queryId), refSchema, refTable);
  }

  private ProbeTarget(String queryId, String schema, String table, String column, ProbeKind kind, String sourceId, Set<String> sourceIds, String refSchema, String refTable) {
    this.queryId = queryId;
    this.schema = schema;
    this.table = table;
    this.column = column;
    this.kind = kind;
    this.sourceId = sourceId;
    // The insertion-ordered copy fixes the ID order shown by describe.
    this.sourceIds = Collections.unmodifiableSet(new LinkedHashSet<>(sourceIds));
    this.refSchema = refSchema;
    this.refTable = refTable;
  }

  public final String getSchema() { return schema; }

  public final String getTable() { return table; }

  public final String qualifiedTable() {
    return (schema == null || schema.isEmpty() ? table : schema + "." + table);
  }

  /** Probed column, {@code null} for table-level probes. */
  public final String getColumn() { return column; }

  public final ProbeKind getKind() { return kind; }

  /** Reference table of an {@link ProbeKind#ORPHAN} probe, otherwise {@code null}. */
  public final String getRefSchema() { return refSchema; }

  public final String getRefTable() { return refTable; }

  /** Qualified reference table; {@code null} for probes without reference table. */
  public final String qualifiedRefTable() {
    return (refSchema == null || refSchema.isEmpty() ? refTable : refSchema + "." + refTable);
  }

  /** Stable key for deduplication of probes with the same scope and reference table. */
  public final String key() {
    // For example, schema "app", table "order", column "id" and kind NDV_SAMPLE give
    // "APP.ORDER|ID|NDV_SAMPLE". An ORPHAN probe appends the reference table, as in
    // "|APP.CUSTOMER". Case does not matter, and the kind is compared by name.
    return qualifiedTable().toUpperCase(Locale.ROOT) + "|" +
           (column == null ? "" : column.toUpperCase(Locale.ROOT)) + "|" + kind +
           (refTable == null ? "" : "|" + qualifiedRefTable().toUpperCase(Locale.ROOT));
  }

  /** Merges two targets with the same key; keeps all originating IDs. */
  public final ProbeTarget mergeWith(ProbeTarget other) {
    // This target's IDs come first, then the new ones from other. Map.merge passes the existing
    // target as this, so the existing target keeps its fields.
    var ids = new LinkedHashSet<String>(sourceIds);
    ids.addAll(other.sourceIds);
    return new ProbeTarget(queryId, schema, table, column, kind, sourceId, ids, refSchema, refTable);
  }


  /** Readable description of the probe and its originating IDs. */
  public final String describe() {
    // The planner uses this text as the key of the declined map, so it keeps the original case of
    // every name.
    return kind.getLabel() + " on " + qualifiedTable() +
           (column == null ? "" : "." + column) +
           (refTable == null ? "" : " -> " + qualifiedRefTable()) + " (" +
           String.join(", ", sourceIds) + ")";
  }

  @Override
  public String toString() {
    return describe();
  }
}
