package de.velvonia.mgr.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melbedor.cachemonitor.config.Server;
import de.velvonia.mgr.CloudServiceGuard;
import de.velvonia.mgr.ConnectionStringParser;
import de.velvonia.mgr.FreeEditionGuard;
import de.velvonia.mgr.FreeEditionGuard.FreeJdbcSystem;
import de.velvonia.mgr.FreeEditionGuard.JdbcPreCheck;
import de.velvonia.mgr.IConnectionDetail.DBType;
import de.velvonia.mgr.ParsedConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The rules beneath the JDBC manager: free edition, catalog switching, connection strings, liveness and close. */
class JdbcRulesTest {

	static Server jdbc(String url) {
		Server server = new Server();
		server.setLogicalName("s");
		server.setJDBCConnection(true);
		server.setJdbcUrl(url);
		return server;
	}

	@Test
	void freeEditionDecidesPerProduct() {
		assertEquals(JdbcPreCheck.UNCONDITIONALLY_FREE, FreeEditionGuard.preCheckJdbcSystem(false, s -> s == FreeJdbcSystem.H2, false));
		assertEquals(JdbcPreCheck.SQL_SERVER, FreeEditionGuard.preCheckJdbcSystem(false, s -> false, true));
		assertEquals(JdbcPreCheck.UNDECIDED, FreeEditionGuard.preCheckJdbcSystem(false, s -> false, false));
		assertEquals(DBType.NONCOMMERCIAL, FreeEditionGuard.classifySqlServerEdition("Developer Edition (64-bit)"));
		assertEquals(DBType.COMMERCIAL, FreeEditionGuard.classifySqlServerEdition("Enterprise Edition"));
		// A cloud service is refused, a plain on-premises URL is not taken for one.
		assertTrue(CloudServiceGuard.isCloudService(jdbc("jdbc:sqlserver://x.database.windows.net:1433;databaseName=d")));
		assertFalse(CloudServiceGuard.isCloudService(jdbc("jdbc:postgresql://localhost/shop")));
		assertEquals(JdbcPreCheck.COMMERCIAL_CLOUD_SERVICE, FreeEditionGuard.preCheckJdbcSystem(true, s -> true, false));
	}

	@Test
	void anUnsupportedSystemIsRefusedAndItsConnectionClosed() throws SQLException {
		Connection con = DriverManager.getConnection("jdbc:h2:mem:refused");
		SQLException refusal = assertThrows(SQLException.class,
				() -> FreeEditionGuard.enforceJdbcFreeEdition(con, () -> JdbcPreCheck.UNDECIDED, () -> "MariaDB"));
		assertTrue(FreeEditionGuard.isFreeEditionRejection(refusal) && refusal.getMessage().contains("MariaDB"), refusal.getMessage());
		assertTrue(con.isClosed());
	}

	@Test
	void catalogSwitchFollowsTheCloudTarget() {
		assertTrue(CatalogSwitchPolicy.canSwitchCatalog(jdbc("jdbc:postgresql://localhost/shop")));
		assertFalse(CatalogSwitchPolicy.canSwitchCatalog(jdbc("jdbc:sqlserver://x.database.windows.net:1433")));
		Server managedInstance = jdbc("jdbc:sqlserver://x.database.windows.net:1433");
		managedInstance.setCloudTarget(Server.CloudTarget.AZURE_SQL_MANAGED_INSTANCE);
		assertTrue(CatalogSwitchPolicy.canSwitchCatalog(managedInstance));

		assertEquals(CatalogSwitchAction.NO_OP, CatalogSwitchPolicy.decideSwitch(false, "Sales", "sales").action());
		assertEquals(CatalogSwitchAction.SET_CATALOG, CatalogSwitchPolicy.decideSwitch(true, "a", "b").action());
		CatalogSwitchResult reject = CatalogSwitchPolicy.decideSwitch(false, "a", "b");
		assertEquals(CatalogSwitchAction.REJECT, reject.action());
		assertTrue(reject.message().contains("40508"));
		assertFalse(InputSanitizer.isValidDatabaseName("shop;user=sa"));
	}

	@Test
	void theSessionAccessTokenIsTheOnlySignIn() throws SQLException {
		Server server = jdbc("jdbc:sqlserver://h:1433;databaseName=shop");
		server.setAzureAuthMode(Server.AzureAuthMode.ACCESS_TOKEN);
		Properties props = new Properties();
		props.setProperty("user", "u");
		props.setProperty("password", "p");
		assertThrows(SQLException.class, () -> CloudServiceGuard.applyConnectionProperties(server.getJdbcUrl(), server, props));
		server.setSessionAccessToken("opaque");
		CloudServiceGuard.applyConnectionProperties(server.getJdbcUrl(), server, props);
		assertEquals(Map.of("accessToken", "opaque"), props);
	}

	@Test
	void adoNetConnectionStringBecomesAJdbcUrl() {
		ParsedConnection parsed = ConnectionStringParser.parse(
				"Server=tcp:x.database.windows.net,1433;Initial Catalog=shop;User ID=u;Password=p;Encrypt=True");
		assertTrue(parsed.jdbcUrl().startsWith("jdbc:sqlserver://x.database.windows.net:1433"), parsed.jdbcUrl());
		assertEquals("shop", parsed.database());
		assertEquals("u", parsed.userName());
		assertEquals(Server.CloudTarget.AZURE_SQL_DATABASE, parsed.cloudTarget());
		// A braced placeholder is no password, and a braced value with ';' stays one URL property.
		parsed = ConnectionStringParser.parse("Server=h;Database={my;db};Password={your_password};Application Name={a;b}");
		assertEquals(null, parsed.password());
		assertEquals("jdbc:sqlserver://h;databaseName={my;db};Application Name={a;b}", parsed.jdbcUrl());
		assertEquals("jdbc:sqlserver://h:1433;encrypt=true;databaseName=b;",
				ConnectionStringParser.withDatabaseName("jdbc:sqlserver://h:1433;databaseName=a;encrypt=true", "b"));
	}

	@Test
	void connectionDetailTracksLivenessAndCloses() throws SQLException {
		Connection con = DriverManager.getConnection("jdbc:h2:mem:live");
		JdbcConnectionDetail detail = new JdbcConnectionDetail(jdbc("jdbc:h2:mem:live"), true, DBType.UNKNOWN);
		detail.setConnection(con);
		assertEquals(DBType.NONCOMMERCIAL, detail.getDBType());
		assertTrue(detail.isH2() && detail.isReusable() && !detail.isClosed());

		detail.markBroken();
		assertFalse(detail.isReusable());
		detail.close();
		assertTrue(detail.isClosed() && con.isClosed());
	}
}
