/*
 * Chooses which TableUsage set addByKind puts a resolved column into.
 */
package de.velvonia.metaengine.schema2;

enum PredicateKind { EQUALITY, RANGE, AGGREGATE }
