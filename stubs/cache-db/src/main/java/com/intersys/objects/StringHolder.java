/*
 * Stand-in for the Caché Java binding's com.intersys.objects.StringHolder (not InterSystems' code): a mutable String
 * for output arguments.
 */
package com.intersys.objects;

/** Holds a String. */
public class StringHolder {

	public String value;

	public StringHolder(String value) {
		this.value = value;
	}

	public void set(String value) {
		this.value = value;
	}
}
