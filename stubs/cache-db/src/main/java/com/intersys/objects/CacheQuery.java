/*
 * Stand-in for the Caché Java binding's com.intersys.objects.CacheQuery (not InterSystems' code): runs a class query
 * of the server.
 */
package com.intersys.objects;

import java.sql.ResultSet;

import standin.cache.CacheServer;
import standin.cache.ObjectDatabase;

/** A class query (Class:Query), answered by the stand-in instance (standin.cache.CacheServer). */
public class CacheQuery {

	private final ObjectDatabase database;
	private final String className;
	private final String queryName;

	/** @throws IllegalArgumentException for a database of another binding */
	public CacheQuery(Database database, String className, String queryName) {
		this.database = ObjectDatabase.of(database);
		this.className = className;
		this.queryName = queryName;
	}

	/**
	 * Runs the query with the arguments (null for an empty one).
	 *
	 * @throws IllegalStateException with the server's message if the query fails or does not exist
	 */
	public ResultSet execute(Object... args) {
		return CacheServer.query(database, className, queryName, args == null ? new Object[] { null } : args);
	}
}
