package de.velvonia.mgr.querycloud;

import java.util.List;

/**
 * What {@link CsvSchemaSniffer} found in a CSV file.
 *
 * @param columns the columns in file order
 */
public record CsvSample(List<CsvColumnDescriptor> columns) {
}
