/*
 * Stand-in for the Caché Java binding's com.intersys.cache.CacheObject (not InterSystems' code): a server-side
 * object as the client sees it.
 */
package com.intersys.cache;

import java.util.Map;

/** An object of the stand-in instance: its class, its properties, and (for a character stream) its text. */
public class CacheObject {

	private final SysDatabase database;
	private final String className;
	private final Map<String, Object> properties;
	private final String streamText;

	/** A stand-in object: properties by name (values may be CacheObjects), streamText for a stream, else null. */
	public CacheObject(SysDatabase database, String className, Map<String, Object> properties, String streamText) {
		this.database = database;
		this.className = className;
		this.properties = properties == null ? Map.of() : Map.copyOf(properties);
		this.streamText = streamText;
	}

	/**
	 * A property's value.
	 *
	 * @param asObject accepted; references come back as CacheObject in any case
	 * @throws IllegalArgumentException for a property the class does not have
	 */
	public Dataholder getProperty(String name, boolean asObject) {
		for (Map.Entry<String, Object> e : properties.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return Dataholder.create(e.getValue());
			}
		}
		throw new IllegalArgumentException("<PROPERTY DOES NOT EXIST> *" + name + "," + className);
	}

	public SysDatabase getDatabase() {
		return database;
	}

	/** The class name (stand-in accessor). */
	public String getClassName() {
		return className;
	}

	/** The text of a character stream, null if this is no stream (stand-in accessor). */
	public String getStreamText() {
		return streamText;
	}
}
