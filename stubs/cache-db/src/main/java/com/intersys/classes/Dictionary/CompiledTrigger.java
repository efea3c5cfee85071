/*
 * Stand-in for the Caché Java binding's projection of %Dictionary.CompiledTrigger (not InterSystems' code): a
 * trigger of a class (its own or inherited), from the Trigger member of the UDL source.
 */
package com.intersys.classes.Dictionary;

import com.intersys.classes.Persistent;
import com.intersys.objects.Database;
import com.intersys.objects.Id;

import standin.cache.CacheServer;
import standin.cache.ClassSource;
import standin.cache.ObjectDatabase;

/** A compiled trigger: code (its body), SqlName, Event, Time (default BEFORE) and Order (default 0) keywords. */
public class CompiledTrigger extends Persistent {

	private final ClassSource.Member member;

	private CompiledTrigger(ClassSource.Member member) {
		this.member = member;
	}

	/**
	 * Opens the trigger with the id "Class||Trigger".
	 *
	 * @throws IllegalStateException if there is no such class or trigger
	 */
	public static Object _open(Database db, Id id) {
		String s = id.toString();
		int sep = s.indexOf("||");
		ClassSource.Member m = sep < 0 ? null : CacheServer.trigger(ObjectDatabase.of(db), s.substring(0, sep), s.substring(sep + 2));
		if (m == null) {
			throw new IllegalStateException("ERROR #5809: Object to Load not found, class '%Dictionary.CompiledTrigger', ID '" + s + "'");
		}
		return new CompiledTrigger(m);
	}

	public String getCode() {
		return member.body() == null ? "" : member.body();
	}

	public String getSqlName() {
		return CacheServer.triggerSqlName(member);
	}

	public String getEvent() {
		return member.keyword("Event");
	}

	public String getTime() {
		return CacheServer.triggerTime(member);
	}

	public int getOrder() {
		return CacheServer.triggerOrder(member);
	}

	/** Compiled definitions are not saved. */
	@Override
	public void save() {
		throw new IllegalStateException("ERROR #5001: %Dictionary.CompiledTrigger is read-only");
	}
}
