/*
 * Stand-in for the Caché Java binding's com.intersys.classes.Persistent (not InterSystems' code): a persistent
 * object opened from the server.
 */
package com.intersys.classes;

/** A persistent object; saving writes its changes back to the stand-in instance. Failures are thrown unchecked. */
public abstract class Persistent {

	protected Persistent() {
	}

	/** Saves the object. */
	public abstract void save();

	/** Saves the object (the binding's other name for {@link #save()}). */
	public void _save() {
		save();
	}
}
