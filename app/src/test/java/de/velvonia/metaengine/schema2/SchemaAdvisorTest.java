/*
 * Exercises the schema advisor without its licence gate, plus the gate and the plan parser on
 * their own. One test builds a small H2 schema with known structural faults, loads it into a
 * Catalog, runs the default scanner on it and compares the findings. The other two call
 * LicenseGate and PlanParser directly with fixed inputs.
 */
package de.velvonia.metaengine.schema2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velvonia.metaengine.plan.PlanParser;
import de.velvonia.mgr.querycloud.Edition;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** The schema advisor below its licence gate: the JDBC loader and the scanner on H2, the gate, the plan parser. */
class SchemaAdvisorTest {

	@Test
	void scannerFindsTheStructuralFaultsOfAnH2Schema() throws SQLException {
		// A named in-memory database that lives only while this connection is open, so loading and
		// scanning must run inside the try block.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:advisor"); Statement st = con.createStatement()) {
			st.execute("CREATE TABLE CUSTOMERS(ID INT PRIMARY KEY, NAME VARCHAR(50), CITY VARCHAR(50))");
			st.execute("CREATE TABLE NOTES(TEXT VARCHAR(200))");
			// The VARCHAR column references an INT key; the assertion below expects this type
			// mismatch to be reported.
			st.execute("CREATE TABLE ITEMS(ID INT PRIMARY KEY, CUSTOMER_REF VARCHAR(20) REFERENCES CUSTOMERS(ID),"
					+ " SKU VARCHAR(20), COLOR VARCHAR(10), SIZE VARCHAR(10))");
			st.execute("CREATE INDEX IX_NAME ON CUSTOMERS(NAME)");
			// The columns of IX_NAME are a leading prefix of IX_NAME_CITY.
			st.execute("CREATE INDEX IX_NAME_CITY ON CUSTOMERS(NAME, CITY)");
			st.execute("CREATE INDEX IX_SKU_COLOR ON ITEMS(SKU, COLOR)");
			// Both ITEMS indexes start with SKU, the shape the assertion below expects to be
			// reported.
			st.execute("CREATE INDEX IX_SKU_SIZE ON ITEMS(SKU, SIZE)");

			Catalog catalog = new SchemaSnapshotLoader(false).load(con, "ADVISOR", false, () -> false, ScanProfile.standard(), null);
			ScanResult result = SchemaScanner.defaultScanner().scan(catalog, () -> false, null, null);

			// Each finding becomes "rule name + qualified table", collected in a set, so the
			// comparison ignores order and duplicates.
			Set<String> findings = new TreeSet<>();
			result.getFindings().forEach(f -> findings.add(f.getName() + " " + f.qualifiedTable()));
			// IX_NAME lies inside IX_NAME_CITY, NOTES has no key, a VARCHAR references an INT, two indexes lead with SKU.
			assertEquals(Set.of("C-STR-02 PUBLIC.CUSTOMERS", "C-STR-03 PUBLIC.NOTES", "C-STR-04 PUBLIC.ITEMS",
					"C-STR-11 PUBLIC.ITEMS"), findings);
			// orElseThrow fails the test if the redundant-index rule produced no finding.
			IndexEntry redundant = result.getFindings().stream().filter(f -> f.getName().equals("C-STR-02")).findFirst().orElseThrow();
			assertTrue(redundant.getDetail().startsWith("DROP INDEX IX_NAME ON PUBLIC.CUSTOMERS"), redundant.getDetail());
			// C-DAT-04 is expected among the skip reasons, not the findings, and its reason
			// mentions a data sample.
			assertTrue(result.getSkipReasons().get("C-DAT-04").contains("Data sample"), result.getSkipReasons().toString());
		}
	}

	@Test
	void licenseGateRefusesTheFreeEdition() {
		// FREE and a null edition get the same refusal text for any profile; NAMED_USER and
		// ENTERPRISE get null, meaning no problem.
		assertEquals(LicenseGate.freeEditionMessage(), LicenseGate.licenseProblem(Edition.FREE, ScanProfile.quick()));
		assertEquals(LicenseGate.freeEditionMessage(), LicenseGate.licenseProblem(null, ScanProfile.standard()));
		assertNull(LicenseGate.licenseProblem(Edition.NAMED_USER, ScanProfile.standard()));
		assertNull(LicenseGate.licenseProblem(Edition.ENTERPRISE, ScanProfile.deep()));
		assertFalse(LicenseGate.allowsScanner(Edition.FREE));
	}

	@Test
	void textPlanYieldsScannedAndMappedTables() {
		StatementPlanBuilder builder = StatementPlan.builder("q1");
		// The text plan names two "map" targets. The assertion expects their full dotted names in
		// upper case, e.g. "Sample.Person.NameIdx" becomes "SAMPLE.PERSON.NAMEIDX".
		PlanParser.parsePlan(builder, null, "Read master map Sample.Person.IDKEY, looping on ID.\n"
				+ "For each row: Read index map Sample.Person.NameIdx, using the given Name. <cost value=\"1234\"/>");
		StatementPlan plan = builder.build();
		assertTrue(plan.scansTable("Sample.Person"));
		assertEquals(Set.of("SAMPLE.PERSON.IDKEY", "SAMPLE.PERSON.NAMEIDX"), plan.getMappedTables());
		assertTrue(plan.hasPlanFormat());
	}
}
