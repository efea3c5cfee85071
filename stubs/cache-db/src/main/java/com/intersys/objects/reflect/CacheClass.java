/*
 * Stand-in for the Caché Java binding's com.intersys.objects.reflect.CacheClass (not InterSystems' code): the
 * reflection view of a server class.
 */
package com.intersys.objects.reflect;

import com.intersys.objects.Id;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * A class with its methods, fields (properties) and queries, as the stand-in built it (standin.cache.CacheServer):
 * from the class source of the namespace (members inherited from super classes of the namespace included), or a
 * system class of the stand-in.
 */
public class CacheClass {

	private final String name;
	private final List<CacheMethod> methods;
	private final List<CacheField> fields;
	private final List<CacheQueryDefinition> queries;
	private final Function<Id, Object> opener;

	/** @param opener opens an object by id (fails unchecked for a missing one) */
	public CacheClass(String name, List<CacheMethod> methods, List<CacheField> fields, List<CacheQueryDefinition> queries,
			Function<Id, Object> opener) {
		this.name = name;
		this.methods = List.copyOf(methods);
		this.fields = List.copyOf(fields);
		this.queries = List.copyOf(queries);
		this.opener = opener;
	}

	public String getName() {
		return name;
	}

	/** Opens the object with the id; fails unchecked if there is none. */
	public Object openObject(Id id) {
		return opener.apply(id);
	}

	/** The method of that name (any case); fails unchecked if the class has none. */
	public CacheMethod getMethod(String methodName) {
		for (CacheMethod m : methods) {
			if (m.getName().toLowerCase(Locale.ROOT).equals(methodName.toLowerCase(Locale.ROOT))) {
				return m;
			}
		}
		throw new IllegalStateException("<METHOD DOES NOT EXIST> *" + methodName + "," + name);
	}

	public CacheMethod[] getMethods() {
		return methods.toArray(new CacheMethod[0]);
	}

	public CacheField[] getFields() {
		return fields.toArray(new CacheField[0]);
	}

	public CacheQueryDefinition[] getQueries() {
		return queries.toArray(new CacheQueryDefinition[0]);
	}
}
