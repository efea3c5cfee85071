/*
 * Stand-in for the Caché Java binding's com.intersys.classes.RelationshipObject (not InterSystems' code): the
 * children of an object (e.g. the properties of a class definition).
 */
package com.intersys.classes;

import java.util.List;

/** An ordered collection of related objects, positions from 1. */
public class RelationshipObject {

	private final List<? extends Persistent> items;

	public RelationshipObject(List<? extends Persistent> items) {
		this.items = List.copyOf(items);
	}

	public int _count() {
		return items.size();
	}

	/** The object at position 1.._count(); fails unchecked for another position. */
	public Object get(int position) {
		if (position < 1 || position > items.size()) {
			throw new IndexOutOfBoundsException("position " + position + " of " + items.size());
		}
		return items.get(position - 1);
	}
}
