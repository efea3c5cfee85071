package de.velvonia.mgr.querycloud;

/**
 * One column found by {@link CsvSchemaSniffer}.
 *
 * @param name     the column name from the header line
 * @param csvClass the csvjdbc type: Boolean, Int, Double, Timestamp or String
 */
public record CsvColumnDescriptor(String name, String csvClass) {
}
