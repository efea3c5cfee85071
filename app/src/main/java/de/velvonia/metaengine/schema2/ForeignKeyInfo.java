/*
 * Accumulates one foreign key's local and referenced columns, ordered by key sequence, plus its
 * referenced table.
 */
package de.velvonia.metaengine.schema2;

import java.util.Map;
import java.util.TreeMap;

final class ForeignKeyInfo
{
	/**
	 * TreeMap keeps columns in key-sequence order.
	 */
	final Map<Short, String> fkColumns = new TreeMap<>();
	final Map<Short, String> pkColumns = new TreeMap<>();
	String pkSchema;
	String pkTable;
}
