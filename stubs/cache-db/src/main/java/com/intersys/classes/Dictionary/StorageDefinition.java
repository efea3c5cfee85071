/*
 * Stand-in for the Caché Java binding's projection of %Dictionary.StorageDefinition (not InterSystems' code): a
 * storage of a class definition, the XML elements of its Storage block in the UDL source.
 */
package com.intersys.classes.Dictionary;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.cache.ClassSource;

/** A storage definition: its name and global locations. */
public class StorageDefinition extends ClassDefinition.Child {

	private final String name;
	private final Map<String, String> values = new LinkedHashMap<>();
	private final Map<String, String> changed = new LinkedHashMap<>();

	StorageDefinition(ClassDefinition parent, ClassSource.Member member) {
		super(parent);
		this.name = member.name();
		for (String e : new String[] { "DataLocation", "IndexLocation", "IdLocation", "StreamLocation" }) {
			values.put(e, ClassSource.storageElement(member, e));
		}
	}

	public String getName() {
		return name;
	}

	private void set(String element, String value) {
		values.put(element, value);
		changed.put(element, value);
	}

	public String getDataLocation() {
		return values.get("DataLocation");
	}

	public void setDataLocation(String value) {
		set("DataLocation", value);
	}

	public String getIndexLocation() {
		return values.get("IndexLocation");
	}

	public void setIndexLocation(String value) {
		set("IndexLocation", value);
	}

	public String getIdLocation() {
		return values.get("IdLocation");
	}

	public void setIdLocation(String value) {
		set("IdLocation", value);
	}

	public String getStreamLocation() {
		return values.get("StreamLocation");
	}

	public void setStreamLocation(String value) {
		set("StreamLocation", value);
	}

	@Override
	String apply(String source) {
		String s = source;
		for (Map.Entry<String, String> e : changed.entrySet()) {
			s = ClassSource.withStorageElement(s, name, e.getKey(), e.getValue());
		}
		return s;
	}
}
