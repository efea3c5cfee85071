/*
 * Stand-in for the Caché Java binding's com.intersys.cache.SysDatabase (not InterSystems' code): the low-level side
 * of a database connection, here only the reader of a stream object.
 */
package com.intersys.cache;

import com.intersys.objects.CacheReader;

/** Low-level database access. */
public interface SysDatabase {

	/**
	 * A reader over a character stream object.
	 *
	 * @throws IllegalArgumentException if the object is no character stream
	 */
	CacheReader getReader(CacheObject stream);
}
