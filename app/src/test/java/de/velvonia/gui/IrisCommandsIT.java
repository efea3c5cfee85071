/*
 * Runs the console's server jobs against H2-backed instances and an AtelierStandIn document
 * server, checking fragments of each job's output. instances seeds two instance databases and one
 * USER namespace database, writes one class document, starts the Atelier server, and writes a
 * config with three entries; stopAtelier closes the server after all tests.
 * managementWritesAndTheirRefusals carries order 1 so it runs last, because it removes a lock and
 * ends process 2001, which the order-0 tests read.
 */
package de.velvonia.gui;

import static de.velvonia.gui.IrisCommandsITSupport.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melbedor.cachemonitor.config.Server;
import de.melbedor.cachemonitor.config.UserPreferences;
import de.velvonia.mgr.IDbManager;
import de.velvonia.mgr.ManagementOperationRefusedException;
import de.velvonia.mgr.ManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.atelier.AtelierStandIn;

/**
 * The IRIS jobs of the start against a stand-in instance seeded with the example seed (community key), its twin with
 * an enterprise key, and an Atelier stand-in over a folder of documents.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IrisCommandsIT {

	@TempDir
	static Path dir;

	static String config;
	/**
	 * Started once in instances and closed in stopAtelier; its port goes into the iris entry.
	 */
	static AtelierStandIn atelier;

	static void seed(String instance, String... statements) throws Exception {
		// Creates only the instance database; the USER namespace database is seeded separately in
		// instances, and only for port 51773.
		String url = "jdbc:h2:file:" + dir.resolve("instances").resolve(instance).resolve("instance") + ";CASE_INSENSITIVE_IDENTIFIERS=TRUE";
		try (Connection con = DriverManager.getConnection(url, "sa", ""); Statement st = con.createStatement()) {
			st.execute("RUNSCRIPT FROM '" + Path.of("../stubs/iris-jdbc/seed-example.sql").toAbsolutePath() + "'");
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	@BeforeAll
	static void instances() throws Exception {
		System.setProperty("iris.standin.dir", dir.resolve("instances").toString());
		seed("localhost_51773");
		// Port 51774 carries an enterprise licence, which the iris-enterprise refusal in
		// managementWritesAndTheirRefusals prints.
		seed("localhost_51774", "UPDATE LICENSE_KEY SET Content = 'InterSystems IRIS Enterprise' WHERE Field = 'LicenseCapacity'");
		try (Connection con = DriverManager.getConnection("jdbc:h2:file:" + dir.resolve("instances/localhost_51773/ns/USER")
				+ ";CASE_INSENSITIVE_IDENTIFIERS=TRUE", "sa", ""); Statement st = con.createStatement()) {
			st.execute("RUNSCRIPT FROM '" + Path.of("../stubs/iris-jdbc/seed-example-user.sql").toAbsolutePath() + "'");
		}
		// The docs folder has one subfolder per namespace; Demo.Hello.cls is the document the
		// source, export and compile steps use for USER.
		Path docs = Files.createDirectories(dir.resolve("docs/USER"));
		Files.writeString(docs.resolve("Demo.Hello.cls"), "Class Demo.Hello Extends %RegisteredObject\n{\n\nClassMethod Hi() As %String\n{\n"
				+ "    Quit \"Hello\"\n}\n\n}\n");
		// Port 0 asks for any free port, and getPort supplies the real one to the config below.
		atelier = AtelierStandIn.start(dir.resolve("docs"), 0, "_SYSTEM", "SYS");
		String entry = "\"IP\":\"localhost\",\"user\":\"_SYSTEM\",\"password\":{\"scheme\":\"plain\",\"value\":\"SYS\"},"
				+ "\"driverVersion\":\"drv_iris.standin\",\"defaultNamespace\":\"USER\"";
		Path folder = Files.createDirectories(dir.resolve("config"));
		// Only iris has web server fields pointing at the Atelier server; iris-prod shares port
		// 51773 but is marked production, and iris-enterprise uses 51774.
		Files.writeString(folder.resolve("config.json"), "{\"sdlConfig\":1,\"groups\":[{\"groupName\":\"G\",\"servers\":["
				+ "{\"logicalName\":\"iris\",\"port\":\"51773\",\"webserver\":\"localhost\",\"webserverport\":\"" + atelier.getPort() + "\","
				+ entry + "},{\"logicalName\":\"iris-prod\",\"port\":\"51773\",\"production\":true," + entry + "},"
				+ "{\"logicalName\":\"iris-enterprise\",\"port\":\"51774\"," + entry + "}]}]}");
		config = folder.toString();
	}

	@AfterAll
	static void stopAtelier() {
		// Closes the Atelier server once all tests are done.
		atelier.close();
	}

	static String on(String... args) {
		return IrisCommandsITSupport.run(config, args);
	}

	@Test
	@Order(0)
	void instanceJobsPrintWhatTheSeedHolds() {
		contains(on("info", "iris"), "Database: InterSystems IRIS", "DB type: NONCOMMERCIAL");
		contains(on("namespaces", "iris"), "SAMPLES", "USER");
		contains(on("processes", "iris"), "2001 | USER | alice");
		contains(on("process-vars", "iris", "2001"), "name | Smith,John");
		contains(on("locks", "iris"), "USER|^Counter");
		// lock looks up one lock by its namespace|global reference and shows its mode.
		contains(on("lock", "iris", "USER|^Sample.PersonD(1)"), "Exclusive");
		contains(on("globals", "iris", "USER"), "Sample.PersonD");
		contains(on("global", "iris", "USER", "Sample.PersonD"), "^Sample.PersonD(2) | $lb(\"\",\"Jones,Mary\",37,\"Chicago\")");
		contains(on("users", "iris"), "alice | Alice Liddell | enabled | %Developer | USER");
		contains(on("roles", "iris"), "%Developer");
		contains(on("databases", "iris"), "ARCHIVE | /data/archive/ | Unmounted");
		contains(on("gateways", "iris"), "Warehouse");
		contains(on("cpf", "iris"), "[Namespaces]");
		contains(on("pstats", "iris", "USER"), "%sqlcq.USER.cls1.1");
		contains(on("cached-queries", "iris", "USER"), "SELECT Name , Age FROM Sample . Person");
		contains(on("stats", "iris"), "SqlStatsSnapshot[");
	}

	@Test
	@Order(0)
	void classesTablesAndMaintenance() {
		contains(on("classes", "iris", "USER"), "Sample.Employee | Sample.Employee | Sample.Person");
		contains(on("routines", "iris", "USER", "*"), "Macros.inc");
		contains(on("sql", "iris", "SELECT TOP 1 Name FROM Sample.Person ORDER BY Name"), "Jones,Mary");
		contains(on("storage", "iris", "USER", "Sample.Person"), "data ^Sample.PersonD; index ^Sample.PersonI");
		// tune-table and rebuild-indices print null as their result here, and the exact match pins
		// that down.
		assertEquals("tuned: null", on("tune-table", "iris", "USER", "Sample.Person").strip());
		assertEquals("rebuilt: null", on("rebuild-indices", "iris", "USER", "Sample.Person").strip());
		// query-to-table creates Sample.Boston from the query, and the next step expects its 2
		// rows, so both steps stay in one test.
		assertEquals("created: Sample.Boston", on("query-to-table", "iris", "USER", "Sample.Boston",
				"SELECT Name FROM Sample.Person WHERE City = 'Boston'").strip());
		contains(on("sql", "iris", "SELECT COUNT(*) FROM Sample.Boston"), "2");
	}

	/** Runs last: it ends process 2001, which the other tests read. */
	@Test
	@Order(1)
	void managementWritesAndTheirRefusals() throws Exception {
		// Removes the USER|^Counter lock that instanceJobsPrintWhatTheSeedHolds lists, hence order
		// 1.
		assertEquals("deleted: true", on("delete-lock", "iris", "USER|^Counter").strip());
		on("terminate", "iris", "2001");
		assertTrue(!on("processes", "iris").contains("2001 |"));
		// Process 2002 is exempt, so terminate reports rc=1 instead of ending it.
		contains(on("terminate", "iris", "2002"), "rc=1", "exempt from termination");
		// iris-prod refuses writes as a read-only production server.
		contains(on("query-to-table", "iris-prod", "USER", "Sample.X", "SELECT 1"), "rc=1", "Production (read-only)");
		contains(on("processes", "iris-enterprise"), "rc=1", "InterSystems IRIS Enterprise");

		// The manager refuses to end the process of its own connection.
		BackendConsole console = new BackendConsole(new PrintStream(new ByteArrayOutputStream()));
		Server server = UserPreferences.load(Path.of(config, "config.json").toFile()).getServer("iris");
		// Builds a manager for iris directly rather than through a command; the finally block
		// closes it even when an assertion fails.
		IDbManager manager = ManagerFactory.getInstance().createManager(console, server, true);
		try {
			// The job ID of the manager's own USER connection, which terminateProcess must refuse.
			String own = manager.getJobID(manager.getConnectionDetail("USER"));
			assertThrows(ManagementOperationRefusedException.class, () -> manager.terminateProcess(own));
			// Splits a six-byte list value into its two pieces, returned as the strings a and 42.
			assertEquals(List.of("a", "42"), manager.getPiecesFromListBuild(new String(new byte[] {3, 1, 'a', 3, 4, 42},
					StandardCharsets.ISO_8859_1)));
		} finally {
			manager.close();
		}
	}

	@Test
	@Order(0)
	void sourceGoesThroughTheAtelierServer() throws Exception {
		contains(on("source", "iris", "USER", "Demo.Hello.cls"), "ClassMethod Hi()");
		Path exported = dir.resolve("exported");
		contains(on("export-class", "iris", "USER", "Demo.Hello", exported.toString()), "exported: ");
		// Demo.Bad.cls has no closing brace and an invalid line, so the import succeeds but the
		// compile below fails with rc=1.
		Path bad = Files.writeString(dir.resolve("Demo.Bad.cls"), "Class Demo.Bad\n{\nERROR here\n");
		contains(on("import-class", "iris", "USER", bad.toString()), "imported: ");
		contains(on("compile", "iris", "USER", "Demo.Bad"), "rc=1", "Compiling Demo.Bad.cls in namespace 'USER' failed.");
		contains(on("compile", "iris", "USER", "Demo.Hello"), "compiled: Demo.Hello");
		// Deleting Demo.Bad makes the following source request fail with rc=1.
		contains(on("delete-class", "iris", "USER", "Demo.Bad"), "deleted: Demo.Bad");
		contains(on("source", "iris", "USER", "Demo.Bad.cls"), "rc=1");
		// iris-prod refuses the deletion as a read-only production server.
		contains(on("delete-class", "iris-prod", "USER", "Demo.Hello"), "rc=1", "Production (read-only)");
	}
}
