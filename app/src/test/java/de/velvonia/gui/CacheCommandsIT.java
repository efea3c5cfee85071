/*
 * Runs the console's server jobs against local H2 databases set up as four configured servers, and
 * checks fragments of each job's output. instances seeds the databases once for the whole class,
 * writes a config.json pointing at them, and stores that folder in config. on then runs one
 * command against it. writesAndRefusals carries order 1 so it runs after the others, since it
 * removes the USER|^Counter lock and ends process 3001, both of which instanceJobsOnBothVersions
 * reads.
 */
package de.velvonia.gui;

import static de.velvonia.gui.IrisCommandsITSupport.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Caché jobs of the start against stand-in instances seeded with the example seed: a 2018.1 and a 5.0 instance
 * with an evaluation key, and one with a commercial key.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CacheCommandsIT {

	/**
	 * Static, so the folder and the databases in it are shared by all tests of the class.
	 */
	@TempDir
	static Path dir;

	static String config;

	/**
	 * Each instance gets two H2 file databases, instance and ns/USER, filled by SQL scripts whose
	 * path resolves against the working directory; the extra statements run only on the instance
	 * database.
	 */
	static void seed(String instance, String... statements) throws Exception {
		Path folder = dir.resolve("instances").resolve(instance);
		for (String[] db : new String[][] {{"instance", "seed-example.sql"}, {"ns/USER", "seed-example-user.sql"}}) {
			// CASE_INSENSITIVE_IDENTIFIERS lets scripts and jobs name tables in any case.
			try (Connection con = DriverManager.getConnection("jdbc:h2:file:" + folder.resolve(db[0]) + ";CASE_INSENSITIVE_IDENTIFIERS=TRUE",
					"sa", ""); Statement st = con.createStatement()) {
				st.execute("RUNSCRIPT FROM '" + Path.of("../stubs/cache-db", db[1]).toAbsolutePath() + "'");
				if (db[0].equals("instance")) {
					for (String statement : statements) {
						st.execute(statement);
					}
				}
			}
		}
	}

	@BeforeAll
	static void instances() throws Exception {
		// Points the system property at the instances folder before any job runs; the folder names
		// pair host and port, matching the IP and port of the entries below.
		System.setProperty("iris.standin.dir", dir.resolve("instances").toString());
		seed("localhost_1972");
		// Port 1973 reports object version 5.0.21, matching the serverversion of cache5.
		seed("localhost_1973", "MERGE INTO SETTINGS KEY (Name) VALUES ('ObjectVersion', '5.0.21')");
		// Port 1974 carries a commercial licence capacity, which the cache-enterprise refusal in
		// writesAndRefusals prints.
		seed("localhost_1974", "UPDATE LICENSE_KEY SET Content = 'Cache Enterprise, 64 cores' WHERE Field = 'LicenseCapacity'");
		// Shared connection fields: every entry uses the same user, driver and default namespace
		// USER.
		String entry = "\"IP\":\"localhost\",\"user\":\"_SYSTEM\",\"password\":{\"scheme\":\"plain\",\"value\":\"SYS\"},"
				+ "\"driverVersion\":\"drv_cache.standin\",\"defaultNamespace\":\"USER\"";
		Path folder = Files.createDirectories(dir.resolve("config"));
		// cache-prod reuses port 1972 of cache but is marked production, so it answers from the
		// same data while refusing writes.
		Files.writeString(folder.resolve("config.json"), "{\"sdlConfig\":1,\"groups\":[{\"groupName\":\"G\",\"servers\":["
				+ "{\"logicalName\":\"cache\",\"port\":\"1972\",\"serverversion\":\"2018.1.4.505\"," + entry + "},"
				+ "{\"logicalName\":\"cache5\",\"port\":\"1973\",\"serverversion\":\"5.0.21\"," + entry + "},"
				+ "{\"logicalName\":\"cache-prod\",\"port\":\"1972\",\"production\":true," + entry + "},"
				+ "{\"logicalName\":\"cache-enterprise\",\"port\":\"1974\"," + entry + "}]}]}");
		config = folder.toString();
	}

	static String on(String... args) {
		// Runs one console command against the shared config and returns its output; failing jobs
		// are checked through the rc=1 text in that output.
		return IrisCommandsITSupport.run(config, args);
	}

	@Test
	@Order(0)
	void instanceJobsOnBothVersions() {
		contains(on("info", "cache"), "Object Version:\t2018.1.4.505", "DB type: NONCOMMERCIAL");
		contains(on("namespaces", "cache"), "SAMPLES", "USER");
		contains(on("locks", "cache"), "USER|^Counter");
		contains(on("global", "cache", "USER", "Sample.PersonD"), "^Sample.PersonD(2) | $lb(\"\",\"Jones,Mary\",37,\"Chicago\")");
		contains(on("users", "cache"), "bob | Bob Builder | enabled");
		contains(on("roles", "cache"), "%Developer");
		contains(on("databases", "cache"), "ARCHIVE | /data/archive/ | unmounted");
		contains(on("gateways", "cache"), "Warehouse");
		contains(on("cpf", "cache"), "[Namespaces]");
		contains(on("pstats", "cache", "USER"), "%sqlcq.USER.cls1.1");
		contains(on("cached-queries", "cache", "USER"), "SELECT Name , Age FROM Sample . Person");
		// On this server plan prints a refusal message instead of a plan.
		contains(on("plan", "cache", "USER", "SELECT 1"), "no longer supported for Caché");
		// 2012.1+ asks RoutineMgr, 5.x the routine list; 2008+ and 5.x read processes from different classes.
		for (String server : new String[] {"cache", "cache5"}) {
			contains(on("routines", server, "USER", "*"), "Macros.inc");
			contains(on("processes", server), "3001", "bob");
			contains(on("process-vars", server, "3001"), "Smith,John");
			contains(on("classes", server, "USER"), "Sample.Person");
		}
	}

	@Test
	@Order(0)
	void classesTriggersAndTables() {
		contains(on("trigger", "cache", "USER", "Sample", "Person", "LogInsert"), "Log_Insert | INSERT | AFTER | 1");
		contains(on("source", "cache", "USER", "Sample.Person.cls"), "Class Sample.Person Extends %Persistent");
		contains(on("export-class", "cache", "USER", "Sample.Person", dir.resolve("exported").toString()), "Sample.Person.cls");
		contains(on("compile", "cache", "USER", "Sample.Person"), "compiled: Sample.Person");
		contains(on("table-description", "cache", "USER", "Sample.Person", "People"), "described: Sample.Person");
		contains(on("column-description", "cache", "USER", "Sample.Person", "City", "Home town"), "described: Sample.Person.City");
		contains(on("class-schema-url", "cache", "USER", "Sample.Person"), "CLASSNAME=Sample.Person");
		// mapped-table maps the class into SAMPLES, and the classes listing after it shows the
		// data location pointing back to the USER global, so these two steps must stay in this
		// order.
		contains(on("mapped-table", "cache", "SAMPLES", "Sample.Person"), "mapped: Sample.Person -> SAMPLES");
		contains(on("classes", "cache", "SAMPLES"), "Data location in ^|\"USER\"|Sample.PersonD");
		contains(on("storage", "cache", "USER", "Sample.Person"), "data ^Sample.PersonD");
		contains(on("sql", "cache", "SELECT COUNT(*) FROM Sample.Person"), "3");
		// Views are tagged [VIEW], and their columns and indexes follow on indented lines.
		contains(on("tables", "cache", "USER"), "SAMPLE.BOSTONIANS  [VIEW]\n  column ID BIGINT", "index NAMEIDX (NAME)");
	}

	/** Runs last: it ends process 3001. */
	@Test
	@Order(1)
	void writesAndRefusals() {
		// Removes the lock that instanceJobsOnBothVersions lists, so this must run after it.
		assertEquals("deleted: true", on("delete-lock", "cache", "USER|^Counter").strip());
		on("terminate", "cache", "3001");
		// Process 3001 must be gone from the list once terminate returns.
		assertTrue(!on("processes", "cache").contains("3001 |"));
		// cache-enterprise refuses the job and prints the licence capacity seeded for port 1974.
		contains(on("processes", "cache-enterprise"), "rc=1", "Cache Enterprise, 64 cores");
		// cache-prod refuses writes as a read-only production server.
		contains(on("query-to-table", "cache-prod", "USER", "Sample.X", "SELECT 1"), "rc=1", "Production (read-only)");
		contains(on("delete-class", "cache-prod", "USER", "Sample.Employee"), "rc=1", "Production (read-only)");
	}
}
