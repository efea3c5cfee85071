/*
 * Integration test that runs the console's manager commands against a file-based H2 database built
 * once for the whole class. The setup writes three tables, a view and a few rows, then a config
 * folder with three server entries and a model file that names two sources. Each test passes a
 * command through on(), which puts "--config" and the folder in front, and checks the printed
 * text. Tests that must also see the exit code run BackendConsole directly. The drop test changes
 * the shared database, so it is the only test that writes to it.
 */
package de.velvonia.gui;

import static de.velvonia.gui.BackendConsoleTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The manager commands of the start on an H2 entry, run from the install folder: the manager comes from
 * ManagerFactory, the driver from the install's drivers folder.
 */
class ManagerCommandsIT {

	@TempDir
	static Path dir;

	/**
	 * Set once in shopDatabase and read by on() and the direct BackendConsole calls; it is null
	 * until setup has run.
	 */
	static String config;

	@BeforeAll
	static void shopDatabase() throws SQLException, IOException {
		// A file URL rather than an in-memory one, so the data outlives this connection and the
		// console can open the same database again later.
		String url = "jdbc:h2:file:" + dir.resolve("shop").toAbsolutePath();
		try (Connection con = DriverManager.getConnection(url, "sa", "pw"); Statement st = con.createStatement()) {
			st.execute("CREATE TABLE CUSTOMERS(ID INT PRIMARY KEY, NAME VARCHAR(50) NOT NULL)");
			// The foreign key gives the tables command an FK column and a FOREIGN KEY constraint
			// to print.
			st.execute("CREATE TABLE ORDERS(ID INT PRIMARY KEY, CUSTOMER_ID INT REFERENCES CUSTOMERS(ID), AMOUNT DECIMAL(10,2))");
			// Only order 10 (amount 250.00) passes the filter, since 40.50 is not above 100.
			st.execute("CREATE VIEW BIG_ORDERS AS SELECT ID, AMOUNT FROM ORDERS WHERE AMOUNT > 100");
			// A throwaway table that exists only so the drop-table test has something to remove.
			st.execute("CREATE TABLE SCRATCH(ID INT)");
			st.execute("INSERT INTO CUSTOMERS VALUES (1, 'Ada'), (2, 'Linus')");
			st.execute("INSERT INTO ORDERS VALUES (10, 1, 250.00), (11, 2, 40.50)");
		}
		// One JSON fragment shared by two entries, so "shop" and "shop-prod" reach the same
		// database and differ only in id and the production flag.
		String entry = "\"JDBCConnection\":true,\"jdbcUrl\":\"" + url + "\",\"driverPrefix\":\"jdbc.h2_v2\",\"user\":\"sa\","
				+ "\"password\":{\"scheme\":\"plain\",\"value\":\"pw\"}";
		Path folder = Files.createDirectories(dir.resolve("config"));
		// The third entry, "cloud", has a driver prefix but no URL or user, unlike the other two.
		Files.writeString(folder.resolve("config.json"), "{\"sdlConfig\":1,\"groups\":[{\"groupName\":\"G\",\"servers\":["
				+ "{\"logicalName\":\"shop\",\"id\":\"h2\"," + entry + "},{\"logicalName\":\"shop-prod\",\"production\":true," + entry + "},"
				+ "{\"logicalName\":\"cloud\",\"driverPrefix\":\"querycloud.calcite\"}]}]}");
		Path csv = Files.createDirectories(dir.resolve("csv"));
		Files.writeString(csv.resolve("sales.csv"), "id,amount\n1,10.5\n");
		// The model sits in a "querycloud" subfolder of the config and names two sources: the
		// "shop" entry under namespace SHOP, and the CSV folder by its absolute path.
		Files.writeString(Files.createDirectories(folder.resolve("querycloud")).resolve("model.json"), "{\"schemaVersion\":1,"
				+ "\"sources\":[{\"id\":\"s1\",\"alias\":\"shop\",\"kind\":\"SERVER\",\"serverRef\":\"shop\",\"namespace\":\"SHOP\"},"
				+ "{\"id\":\"s2\",\"alias\":\"files\",\"kind\":\"CSV_FOLDER\",\"csvFolder\":\"" + csv + "\"}],\"views\":[]}");
		config = folder.toString();
	}

	/**
	 * Builds the same argument layout as the direct runs, with the two config arguments first, and
	 * leaves running and capturing to BackendConsoleTest.run.
	 */
	static String on(String... args) {
		String[] all = new String[args.length + 2];
		all[0] = "--config";
		all[1] = config;
		System.arraycopy(args, 0, all, 2, args.length);
		return run(all);
	}

	@Test
	void sqlPrintsTheRows() {
		// The empty last element makes the join end with a separator, so every row, the final one
		// included, must end with a line break.
		assertEquals(String.join(System.lineSeparator(), "ID | NAME", "1 | Ada", "2 | Linus", ""),
				on("sql", "shop", "SELECT ID, NAME FROM CUSTOMERS ORDER BY ID"));
	}

	@Test
	void infoNamesTheProductAndTheFreeEditionVerdict() {
		String out = on("info", "shop");
		assertTrue(out.contains("Database: H2") && out.contains("DB type: NONCOMMERCIAL"), out);
	}

	@Test
	void namespacesAndSchemasComeFromTheCatalog() {
		assertEquals("SHOP", on("namespaces", "shop").strip());
		assertTrue(on("schemas", "shop", "SHOP").contains("PUBLIC"));
	}

	@Test
	void tablesLoadColumnsIndexesAndConstraints() {
		String out = on("tables", "shop", "SHOP");
		assertTrue(out.contains("PUBLIC.BIG_ORDERS  [VIEW]"), out);
		assertTrue(out.contains("  column CUSTOMER_ID INTEGER FK -> PUBLIC.CUSTOMERS"), out);
		assertTrue(out.contains("  column ID INTEGER PK"), out);
		// The (?s) flag lets .* cross line breaks, because the table header and its constraint
		// line are printed on different lines.
		assertTrue(out.matches("(?s).*PUBLIC\\.ORDERS  \\[TABLE].*FOREIGN KEY -> PUBLIC\\.CUSTOMERS.*"), out);
	}

	@Test
	void viewPrintsItsSource() {
		assertTrue(on("view", "shop", "SHOP", "PUBLIC.BIG_ORDERS").contains("\"AMOUNT\" > "));
	}

	@Test
	void planIsRefusedForH2WithTheManagersText() {
		assertEquals("Execution plan display is not supported for H2.", on("plan", "shop", "SHOP", "SELECT * FROM ORDERS").strip());
	}

	@Test
	void queryCloudAnswersWithTheLicenceRefusalAndListsItsSources() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Run directly instead of through on() so the exit code of the refusal can be asserted.
		int rc = new BackendConsole(new PrintStream(bytes, true, StandardCharsets.UTF_8))
				.run(new String[] {"--config", config, "sql", "cloud", "SELECT * FROM shop.ORDERS"});
		assertEquals(1, rc);
		assertTrue(bytes.toString(StandardCharsets.UTF_8).contains("The Query Cloud is not available in the free"));

		String sources = on("qc-sources", "cloud");
		assertTrue(sources.contains("source shop [SERVER] 'shop' (id h2)"), sources);
		assertTrue(sources.contains("source files [CSV_FOLDER] " + dir.resolve("csv")), sources);
	}

	@Test
	void scanEndsInTheLicenceGatesRefusal() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int rc = new BackendConsole(new PrintStream(bytes, true, StandardCharsets.UTF_8))
				.run(new String[] {"--config", config, "scan", "shop", "SHOP", "quick"});
		assertEquals(1, rc);
		assertTrue(bytes.toString(StandardCharsets.UTF_8).contains("The SQL Scanner is not part of the Free Edition."));
	}

	@Test
	void dropTableDropsOnAWritableEntryAndIsRefusedOnProduction() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The production entry is tried first. If the refusal had dropped the table, the later
		// drop through "shop" on the same database would have nothing to drop.
		int rc = new BackendConsole(new PrintStream(bytes, true, StandardCharsets.UTF_8))
				.run(new String[] {"--config", config, "drop-table", "shop-prod", "SHOP", "SCRATCH"});
		assertEquals(1, rc);
		assertTrue(bytes.toString(StandardCharsets.UTF_8).contains("Production (read-only)"));

		on("drop-table", "shop", "SHOP", "SCRATCH");
		// Checks the table is gone by counting it in INFORMATION_SCHEMA; the last line of output
		// must be the count 0.
		assertTrue(on("sql", "shop", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'SCRATCH'").endsWith("0" + System.lineSeparator()));
	}
}
