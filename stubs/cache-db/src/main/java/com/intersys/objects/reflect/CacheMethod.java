/*
 * Stand-in for the Caché Java binding's com.intersys.objects.reflect.CacheMethod (not InterSystems' code).
 */
package com.intersys.objects.reflect;

import java.util.function.BiFunction;

/** A method of a class; invoking runs the stand-in's implementation, if it has one. */
public class CacheMethod {

	private final String name;
	private final BiFunction<Object, Object[], Object> body;

	/** @param body (target object or null, arguments) to value; fails unchecked */
	public CacheMethod(String name, BiFunction<Object, Object[], Object> body) {
		this.name = name;
		this.body = body;
	}

	public String getName() {
		return name;
	}

	/** Runs the method on the target; server errors (an error %Status included) are thrown unchecked. */
	public Object invoke(Object target, Object[] args) {
		return body.apply(target, args == null ? new Object[0] : args);
	}
}
