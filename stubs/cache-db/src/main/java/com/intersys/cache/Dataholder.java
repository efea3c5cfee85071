/*
 * Stand-in for the Caché Java binding's com.intersys.cache.Dataholder (not InterSystems' code): one argument or
 * result value of a server call.
 */
package com.intersys.cache;

import java.math.BigDecimal;

/** Holds a value: String, Boolean, Integer/Long, Double, BigDecimal, Timestamp, a {@link CacheObject}, or null. */
public class Dataholder {

	private final Object value;

	public Dataholder(String value) {
		this.value = value;
	}

	public Dataholder(boolean value) {
		this.value = value;
	}

	public Dataholder(int value) {
		this.value = value;
	}

	private Dataholder(Object value, boolean any) {
		this.value = value;
	}

	/** A holder for any value (null included). */
	public static Dataholder create(Object value) {
		return new Dataholder(value, true);
	}

	/** The value as it is (stand-in accessor). */
	public Object getObject() {
		return value;
	}

	/** The value as ObjectScript text: booleans 1/0, numbers in plain form; null for no value. */
	public String getString() {
		if (value == null) {
			return null;
		}
		if (value instanceof Boolean b) {
			return b ? "1" : "0";
		}
		if (value instanceof BigDecimal d) {
			return d.toPlainString();
		}
		if (value instanceof Double || value instanceof Float) {
			return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
		}
		return value.toString();
	}

	/** The value as an object reference (e.g. a stream); null if it holds none. */
	public CacheObject getCacheObject() {
		return value instanceof CacheObject o ? o : null;
	}

	/** The text of the value; "" for no value (ObjectScript's empty string). */
	@Override
	public String toString() {
		String s = getString();
		return s == null ? "" : s;
	}
}
