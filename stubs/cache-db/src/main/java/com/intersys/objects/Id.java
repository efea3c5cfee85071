/*
 * Stand-in for the Caché Java binding's com.intersys.objects.Id (not InterSystems' code): the id of a persistent
 * object.
 */
package com.intersys.objects;

/** An object id, e.g. "1234" (a process) or "Sample.Person||LogInsert" (a child of a class definition). */
public class Id {

	private final String id;

	public Id(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}
}
