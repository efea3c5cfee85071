/*
 * Stand-in for the Caché Java binding's projection of %Dictionary.ClassDefinition (not InterSystems' code): a class
 * definition of the namespace, read from and written to its UDL source (state table CLASSES).
 */
package com.intersys.classes.Dictionary;

import com.intersys.classes.Persistent;
import com.intersys.classes.RelationshipObject;
import com.intersys.objects.Database;
import com.intersys.objects.Id;

import java.util.ArrayList;
import java.util.List;

import standin.cache.ClassSource;
import standin.cache.ClassStore;
import standin.cache.ObjectDatabase;

/**
 * A class definition (its own members, not inherited ones). Changes stay in the object until saved; saving the class
 * also saves the changes of the properties and storages taken from it.
 */
public class ClassDefinition extends Persistent {

	final ObjectDatabase db;
	final String name;
	private String description;
	private RelationshipObject properties;
	private RelationshipObject storages;
	private final List<Child> children = new ArrayList<>();

	/** A property or storage definition: its pending changes, applied to the class source when saved. */
	abstract static class Child extends Persistent {
		final ClassDefinition parent;

		Child(ClassDefinition parent) {
			this.parent = parent;
		}

		abstract String apply(String source);

		@Override
		public void save() {
			ClassStore.update(parent.db, parent.name, this::apply);
		}
	}

	private ClassDefinition(ObjectDatabase db, String name) {
		this.db = db;
		this.name = name;
	}

	/**
	 * Opens the class definition with the id (the class name).
	 *
	 * @throws IllegalStateException if the namespace has no such class
	 */
	public static Object _open(Database db, Id id) {
		ObjectDatabase d = ObjectDatabase.of(db);
		return new ClassDefinition(d, ClassSource.name(ClassStore.require(d, id.toString())));
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description != null ? description : ClassSource.description(ClassStore.require(db, name));
	}

	public void setDescription(String description) {
		this.description = description == null ? "" : description;
	}

	/** The properties defined by the class itself. */
	public RelationshipObject getProperties() {
		if (properties == null) {
			List<PropertyDefinition> list = new ArrayList<>();
			String src = ClassStore.require(db, name);
			for (ClassSource.Member m : ClassSource.members(src)) {
				if (m.kind().equals("Property")) {
					list.add(new PropertyDefinition(this, m, ClassSource.description(src, m)));
				}
			}
			children.addAll(list);
			properties = new RelationshipObject(list);
		}
		return properties;
	}

	/** The storage definitions of the class itself. */
	public RelationshipObject getStorages() {
		if (storages == null) {
			List<StorageDefinition> list = new ArrayList<>();
			for (ClassSource.Member m : ClassSource.members(ClassStore.require(db, name))) {
				if (m.kind().equals("Storage")) {
					list.add(new StorageDefinition(this, m));
				}
			}
			children.addAll(list);
			storages = new RelationshipObject(list);
		}
		return storages;
	}

	/** Saves the class description and the changes of its properties and storages. */
	@Override
	public void save() {
		ClassStore.update(db, name, src -> {
			String s = description == null ? src : ClassSource.withDescription(src, description);
			for (Child c : children) {
				s = c.apply(s);
			}
			return s;
		});
	}
}
