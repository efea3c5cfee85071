/*
 * Stand-in for the InterSystems IRIS native API's IRISObject (not InterSystems' code).
 */
package com.intersystems.jdbc;

import java.nio.charset.StandardCharsets;

import standin.iris.Native;

/** A handle on a server-side object returned by a class method. */
public class IRISObject implements AutoCloseable {

	private final Native.Obj target;

	IRISObject(Native.Obj target) {
		this.target = target;
	}

	/** A property as Long; null when it is empty. */
	public Long getLong(String property) {
		Object v = target.get(property);
		return v == null || v.toString().isEmpty() ? null : v instanceof Number n ? n.longValue() : Long.valueOf(v.toString().trim());
	}

	/** A property as Double; null when it is empty. */
	public Double getDouble(String property) {
		Object v = target.get(property);
		return v == null || v.toString().isEmpty() ? null : v instanceof Number n ? n.doubleValue() : Double.valueOf(v.toString().trim());
	}

	public Object get(String property) {
		return IRIS.wrap(target.get(property));
	}

	public Object invoke(String method, Object... args) {
		return IRIS.wrap(target.invoke(method, args));
	}

	/** A method's answer as bytes (a string answer in ISO-8859-1, one byte per char). */
	public byte[] invokeBytes(String method, Object... args) {
		Object v = target.invoke(method, args);
		return v == null ? null : v instanceof byte[] b ? b : v.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Releases the handle; the stand-in holds nothing on the server for it. */
	@Override
	public void close() {
		// nothing held
	}
}
