/*
 * Stand-in for proxy.CatalogQuery (not the product's code): the client proxy of a server class whose object, made
 * with a routine name, holds that routine's source in its stream property Code.
 */
package proxy;

import com.intersys.cache.CacheObject;
import com.intersys.objects.Database;

import java.util.Map;

import standin.cache.CacheServer;
import standin.cache.ObjectDatabase;

/** A catalog query object of a routine (or class) of the database's namespace. */
public class CatalogQuery {

	/** The server object: property "Code" is a character stream with the source. */
	public CacheObject mInternal;

	/**
	 * @param routineName routine with extension (Sample.Job.mac), without one (.mac, .int, .inc, .bas are tried), or
	 *                    a class (Sample.Person or Sample.Person.cls)
	 * @throws IllegalStateException if the namespace has no such routine or class
	 */
	public CatalogQuery(Database db, String routineName) {
		ObjectDatabase d = ObjectDatabase.of(db);
		CacheObject code = new CacheObject(d, "%Stream.GlobalCharacter", Map.of(), CacheServer.routineSource(d, routineName));
		mInternal = new CacheObject(d, "CatalogQuery", Map.of("Code", code), null);
	}
}
