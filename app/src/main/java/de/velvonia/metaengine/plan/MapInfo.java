package de.velvonia.metaengine.plan;

/** Compact JSON-plan map reference used only while one plan is processed. */
final class MapInfo {
  final String tableName;
  final boolean master;

  /**
   * master is true only for a map whose type reads "master".
   */
  MapInfo(String tableName, boolean master) {
    this.tableName = tableName;
    this.master = master;
  }
}
