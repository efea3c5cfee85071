/*
 * Stand-in for the Caché Java binding's com.intersys.objects.reflect.CacheQueryDefinition (not InterSystems' code).
 */
package com.intersys.objects.reflect;

/** A class query of a class. */
public class CacheQueryDefinition {

	private final String name;

	public CacheQueryDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
