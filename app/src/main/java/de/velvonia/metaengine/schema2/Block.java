/*
 * Holds a label, empty by default, with its own TableStatisticsBuilder of items.
 */
package de.velvonia.metaengine.schema2;

final class Block {
	String label = "";
	final TableStatisticsBuilder items = new TableStatisticsBuilder();
}
