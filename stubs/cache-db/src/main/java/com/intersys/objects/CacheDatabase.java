/*
 * Stand-in for the Caché Java binding's com.intersys.objects.CacheDatabase factory (not InterSystems' code).
 */
package com.intersys.objects;

import com.intersys.cache.quick.LightDatabase;

import java.sql.Connection;

/** Factory of databases on a JDBC connection. */
public final class CacheDatabase {

	private CacheDatabase() {
	}

	/**
	 * A light object database on the Caché connection.
	 *
	 * @throws IllegalArgumentException if the connection is no Caché connection
	 */
	public static Database getLightDatabase(Connection connection) {
		return new LightDatabase(connection);
	}
}
