/*
 * Stand-in for the Caché Java binding's com.intersys.objects.CacheReader (not InterSystems' code): reads the text of a
 * character stream object.
 */
package com.intersys.objects;

import java.io.Reader;
import java.io.StringReader;

/** A Reader over the text of a server-side character stream. */
public class CacheReader extends Reader {

	private final StringReader text;

	public CacheReader(String text) {
		this.text = new StringReader(text == null ? "" : text);
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws java.io.IOException {
		return text.read(buffer, offset, length);
	}

	@Override
	public void close() {
		text.close();
	}
}
