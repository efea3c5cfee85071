/*
 * Stand-in for the utilities of a Caché Java binding database (not InterSystems' code; the name of the type is the
 * stand-in's): class export, import, compile and delete, and server files.
 */
package com.intersys.objects;

import java.io.InputStream;

import standin.cache.ClassStore;
import standin.cache.ObjectDatabase;

/**
 * Class and file utilities of a database, answered from the instance state (CLASSES, FILES, SETTINGS). An export
 * file holds the UDL source of the class (with /recursive=1 also of its super classes in the namespace, super classes
 * first), UTF-8. Failures are thrown unchecked.
 */
public final class Utilities {

	private final ObjectDatabase db;

	public Utilities(ObjectDatabase db) {
		this.db = db;
	}

	/**
	 * Writes the class (name with or without ".cls") to a local file.
	 *
	 * @param qspec "/recursive=1" adds the super classes of the namespace; other flags are accepted
	 * @param append accepted, not used (the file is written anew)
	 */
	public void exportClass(String className, String file, String qspec, boolean append) {
		ClassStore.export(db, className, file, qspec);
	}

	/** Loads the classes of a local export file into the namespace; their names. A qspec with "c" compiles them. */
	public String[] importClass(String file, String qspec) {
		return ClassStore.importFile(db, file, qspec);
	}

	/** Compiles a comma list of classes (checks them and stamps their compile time). */
	public void compileCacheClass(String classList, String qspec) {
		ClassStore.compile(db, classList);
	}

	/** Deletes a class definition. */
	public void deleteClassDefintion(String className) {
		ClassStore.delete(db, className);
	}

	/** A file of the server (FILES); fails unchecked (UncheckedIOException) for a missing one. */
	public InputStream readRemoteFile(String path) {
		return ClassStore.readRemoteFile(db, path);
	}

	/** SETTINGS InstallDirectory. */
	public String getInstallDirectory() {
		return ClassStore.setting(db, "InstallDirectory");
	}

	/** The server's file separator: '\' if the install directory has one, else '/'. */
	public char remoteFileSeparatorChar() {
		String dir = getInstallDirectory();
		return dir != null && dir.indexOf('\\') >= 0 ? '\\' : '/';
	}

	/** The URL of the class's reference page on the instance's web server (SETTINGS WebURL). */
	public String getClassSchemaURL(String className) {
		return ClassStore.classSchemaUrl(db, className);
	}
}
