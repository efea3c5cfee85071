/*
 * Stand-in for the Caché Java binding's com.intersys.objects.reflect.CacheField (not InterSystems' code).
 */
package com.intersys.objects.reflect;

/** A property of a class. */
public class CacheField {

	private final String name;

	public CacheField(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
