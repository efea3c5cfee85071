/*
 * Stand-in for the Caché JDBC driver's com.intersys.jdbc.SysListProxy (not InterSystems' code): reads a $LIST with
 * the IRIS stand-in's decoder (standin.iris.ListCodec, which documents the format).
 */
package com.intersys.jdbc;

import java.nio.charset.Charset;

import standin.iris.ListCodec;

/** Static access to the items of a SysList. */
public final class SysListProxy {

	private SysListProxy() {
	}

	public static Object createSysList() {
		return new SysList();
	}

	public static void setRawBytes(SysList list, byte[] bytes) {
		list.bytes = bytes == null ? new byte[0] : bytes.clone();
	}

	/**
	 * The number of items.
	 *
	 * @throws IllegalArgumentException if the bytes are not a $LIST
	 */
	public static int countItems(SysList list) {
		return ListCodec.decode(list.bytes).size();
	}

	/**
	 * Item i (0-based) as text in the platform charset (numbers in canonical form, e.g. 42, .5); null for an empty
	 * item.
	 *
	 * @throws IllegalArgumentException if the bytes are not a $LIST or there is no item i
	 */
	public static byte[] getByte(SysList list, int i) {
		String[] items = ListCodec.strings(ListCodec.decode(list.bytes));
		if (i < 0 || i >= items.length) {
			throw new IllegalArgumentException("$LIST has no item " + i + " (it has " + items.length + ")");
		}
		return items[i] == null ? null : items[i].getBytes(Charset.defaultCharset());
	}
}
