/*
 * Stand-in for the Caché Java binding's projection of %Dictionary.PropertyDefinition (not InterSystems' code): a
 * property of a class definition, in its UDL source.
 */
package com.intersys.classes.Dictionary;

import standin.cache.ClassSource;

/** A property definition: name, SqlFieldName keyword, description (the /// lines before it). */
public class PropertyDefinition extends ClassDefinition.Child {

	private final String name;
	private final String sqlFieldName;
	private String description;
	private boolean changed;

	PropertyDefinition(ClassDefinition parent, ClassSource.Member member, String description) {
		super(parent);
		this.name = member.name();
		this.sqlFieldName = member.keyword("SqlFieldName");
		this.description = description;
	}

	public String getName() {
		return name;
	}

	/** The SqlFieldName keyword, null if the property has none (its SQL name is then its name). */
	public String getSqlFieldName() {
		return sqlFieldName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description == null ? "" : description;
		changed = true;
	}

	@Override
	String apply(String source) {
		return changed ? ClassSource.withMemberDescription(source, "Property", name, description) : source;
	}
}
