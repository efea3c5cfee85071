/*
 * Stand-in for the InterSystems IRIS native API's IRIS class (not InterSystems' code): class methods and globals
 * of the stand-in instance (standin.iris.Native).
 */
package com.intersystems.jdbc;

import java.util.concurrent.atomic.AtomicReference;

import standin.iris.Native;

/** Native access over an IRIS connection. Server errors are thrown unchecked. */
public class IRIS {

	private final IRISConnection connection;

	private IRIS(IRISConnection connection) {
		this.connection = connection;
	}

	public static IRIS createIRIS(IRISConnection connection) {
		if (connection == null) {
			throw new IllegalArgumentException("no connection");
		}
		return new IRIS(connection);
	}

	public String classMethodString(String className, String methodName, Object... args) {
		Object v = call(className, methodName, args);
		return v == null ? null : v.toString();
	}

	public void classMethodVoid(String className, String methodName, Object... args) {
		call(className, methodName, args);
	}

	/** The answer as Long; null when the method answers nothing or "". */
	public Long classMethodLong(String className, String methodName, Object... args) {
		Object v = call(className, methodName, args);
		return v == null || v.toString().isEmpty() ? null : v instanceof Number n ? n.longValue() : Long.valueOf(v.toString().trim());
	}

	/** The answer as it is: an IRISObject for an object, else the value. */
	public Object classMethodObject(String className, String methodName, Object... args) {
		return call(className, methodName, args);
	}

	/** The value of a global node, null if the node does not exist. */
	public String getString(String globalName, Object... subscripts) {
		return Native.global(connection.session(), globalName, subscripts);
	}

	private Object call(String className, String methodName, Object[] args) {
		Object[] a = args == null ? new Object[0] : args.clone();
		for (int i = 0; i < a.length; i++) {
			if (a[i] instanceof IRISReference r) {
				a[i] = new AtomicReference<>(r.getValue());
			}
		}
		Object v = Native.call(connection.session(), className, methodName, a);
		for (int i = 0; i < a.length; i++) {
			if (args[i] instanceof IRISReference r) {
				r.setValue(((AtomicReference<?>) a[i]).get());
			}
		}
		return wrap(v);
	}

	static Object wrap(Object v) {
		return v instanceof Native.Obj o ? new IRISObject(o) : v;
	}
}
