/*
 * Stand-in for the InterSystems IRIS JDBC driver's ListReader, the $LIST decoder (not InterSystems' code;
 * the format as standin.iris.ListCodec documents it).
 */
package com.intersystems.jdbc;

import standin.iris.ListCodec;

/** Reads the items of a $LIST. */
public final class ListReader {

	private byte[] list = new byte[0];

	private ListReader() {
	}

	public static ListReader createListReader() {
		return new ListReader();
	}

	public void setList(byte[] list) {
		this.list = list == null ? new byte[0] : list.clone();
	}

	/**
	 * The items as text (numbers in canonical form, an empty item as null).
	 *
	 * @throws IllegalArgumentException if the bytes are not a $LIST
	 */
	public String[] getStringArray() {
		return ListCodec.strings(ListCodec.decode(list));
	}
}
