/*
 * Stand-in for the Caché Java binding's com.intersys.cache.quick.LightDatabase (not InterSystems' code): the light
 * object database on a Caché JDBC connection.
 */
package com.intersys.cache.quick;

import com.intersys.cache.Dataholder;
import com.intersys.objects.reflect.CacheClass;

import java.sql.Connection;

import standin.cache.ObjectDatabase;

/** The light database of a Caché connection; adds the class lookup by SQL table name. */
public class LightDatabase extends ObjectDatabase {

	/** @throws IllegalArgumentException if the connection is no Caché connection */
	public LightDatabase(Connection connection) {
		super(connection);
	}

	/**
	 * The class that projects the table ("Schema.Table", or a table of SQLUser).
	 *
	 * @throws IllegalStateException if no class projects it
	 */
	public CacheClass getCacheClassByTableName(String tableName) {
		String cls = runClassMethod("%SQL.Manager.API", "FindClassName", new Dataholder[] { new Dataholder(tableName) }, 0).toString();
		if (cls.isEmpty()) {
			throw new IllegalStateException("Caché stand-in: no class projects table " + tableName);
		}
		return getCacheClass(cls);
	}
}
