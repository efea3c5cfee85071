/*
 * Stand-in for the Caché Java binding's com.intersys.objects.Database (not InterSystems' code): the object view of a
 * connection to one namespace.
 */
package com.intersys.objects;

import com.intersys.cache.Dataholder;
import com.intersys.objects.reflect.CacheClass;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * An object database on a Caché JDBC connection (standin.cache.ObjectDatabase implements it). Server errors are
 * thrown unchecked (IllegalStateException with the server's message); only {@link #createStatement()} declares one.
 */
public interface Database {

	/**
	 * Runs a class method.
	 *
	 * @param byRefArgs 1-based positions of the arguments passed by reference (null or empty: none; other numbers
	 *                  than 1..args.length are ignored)
	 * @return element 0 the method's value, element k the value that argument byRefArgs[k-1] holds afterwards
	 */
	Dataholder[] runClassMethod(String className, String methodName, int[] byRefArgs, Dataholder[] args, int flags);

	/** Runs a class method; its value. */
	Dataholder runClassMethod(String className, String methodName, Dataholder[] args, int flags);

	ObjectServerInfo getServerInfo();

	/** A statement on the JDBC connection underneath. */
	Statement createStatement() throws SQLException;

	/** The class (members from its definition); fails unchecked for a class the namespace does not have. */
	CacheClass getCacheClass(String className);

	/** Export, import, compile, delete, server files. */
	Utilities utilities();

	/** Whether this database (or the connection underneath) is closed. */
	boolean isLowLevelConnectionClosed();

	/** Closes this object view; the JDBC connection underneath stays open. */
	void close();
}
