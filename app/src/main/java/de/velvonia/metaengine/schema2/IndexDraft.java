/*
 * Mutable holder of index attributes, with package-level fields and no behavior.
 */
package de.velvonia.metaengine.schema2;

final class IndexDraft {
	String name;
	String schema;
	String table;
	String column;
	String type;
	String description;
	boolean unique;
	boolean primary;
	boolean extent;
}
