/*
 * Stand-in for the Caché Java binding's com.intersys.cache.jbind.JBindDatabase (not InterSystems' code): the object
 * database on a Caché JDBC connection.
 */
package com.intersys.cache.jbind;

import com.intersys.objects.Database;

import java.sql.Connection;

import standin.cache.ObjectDatabase;

/** The object database of a Caché connection (see standin.cache.ObjectDatabase). */
public class JBindDatabase extends ObjectDatabase {

	protected JBindDatabase(Connection connection) {
		super(connection);
	}

	/**
	 * A database on the connection; a new one each call, all sharing the connection's server process.
	 *
	 * @throws IllegalArgumentException if the connection is no Caché connection
	 */
	public static Database getDatabase(Connection connection) {
		return new JBindDatabase(connection);
	}
}
