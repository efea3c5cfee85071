package de.velvonia.mgr.querycloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melbedor.cachemonitor.config.Server;
import de.velvonia.mgr.querycloud.dialect.DialectFactory;
import de.velvonia.mgr.querycloud.dialect.IrisDialect;
import de.velvonia.mgr.querycloud.dialect.SourceColumnTypeMapper;
import de.velvonia.mgr.querycloud.model.QcSource;
import de.velvonia.mgr.querycloud.model.QueryCloudModel;
import de.velvonia.mgr.querycloud.model.QueryCloudModelStore;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules beneath the Query Cloud: model file, validation, CSV sniffing, dialects, errors and the licence. */
class QueryCloudRulesTest {

	static final String MODEL = "{\"schemaVersion\":%d,\"sources\":[{\"id\":\"s1\",\"alias\":\"shop\",\"kind\":\"SERVER\","
			+ "\"serverRef\":\"Shop H2\"},{\"id\":\"s2\",\"alias\":\"files\",\"kind\":\"CSV_FOLDER\",\"csvFolder\":\"/tmp\"}],"
			+ "\"views\":[{\"name\":\"BIG\",\"sql\":\"SELECT 1\"}]%s}";

	@TempDir
	Path dir;

	@Test
	void modelStoreRefusesCredentialsAndUnknownKeysAndKeepsNewerModelsReadOnly() {
		QueryCloudModelStore store = new QueryCloudModelStore(dir.toFile());
		QueryCloudModel model = store.parse(String.format(MODEL, 1, ""), "model.json");
		assertEquals(List.of("shop", "files"), model.getSources().stream().map(QcSource::getAlias).toList());
		assertFalse(model.isReadOnly());
		assertTrue(store.parse(String.format(MODEL, 2, ""), "model.json").isReadOnly());
		assertThrows(QueryCloudException.class, () -> store.parse(String.format(MODEL, 1, ",\"password\":\"x\""), "model.json"));
		assertThrows(QueryCloudException.class, () -> store.parse(String.format(MODEL, 1, ",\"colour\":\"x\""), "model.json"));
	}

	@Test
	void modelIsSavedAndSourcesAreBoundToServersByName() {
		QueryCloudModelStore store = new QueryCloudModelStore(dir.toFile());
		QueryCloudModel model = store.parse(String.format(MODEL, 1, ""), "model.json");
		QueryCloudModelStore.Binding binding = QueryCloudModelStore.bindSources(model,
				ref -> "Shop H2".equals(ref.serverRef()) ? ServerReference.of("h2", "Shop H2") : null);
		assertEquals(new QueryCloudModelStore.Binding(0, true), binding);
		store.save(model);

		QcSource shop = store.load().findByAlias("shop");
		assertEquals("h2", shop.getServerId());
		assertFalse(shop.isUnresolved());
		QueryCloudModel unbound = store.load();
		assertEquals(1, QueryCloudModelStore.bindSources(unbound, ref -> null).unresolved());
		assertTrue(unbound.findByAlias("shop").isUnresolved());
	}

	@Test
	void aliasesAndCsvFoldersAreValidated() {
		assertNull(QcSource.validateAlias("sales_2024"));
		assertNotNull(QcSource.validateAlias("2024sales"));
		assertNotNull(QcSource.validateAlias("select"));
		assertNotNull(QcSource.validateCsvFolder(" "));
		assertNotNull(QcSource.validateCsvFolderLive(dir.resolve("missing").toString()));
		assertNull(QcSource.validateCsvFolderLive(dir.toString()));
	}

	@Test
	void csvColumnsAreSniffedFromTheirValues() throws IOException {
		Path csv = Files.writeString(dir.resolve("sales.csv"), "id,city,amount,paid\n1,Berlin,10.5,true\n2,Paris,20,false\n");
		assertEquals(List.of(new CsvColumnDescriptor("id", "Int"), new CsvColumnDescriptor("city", "String"),
				new CsvColumnDescriptor("amount", "Double"), new CsvColumnDescriptor("paid", "Boolean")),
				CsvSchemaSniffer.sniffCsv(csv, ',', 20).columns());
	}

	@Test
	void dialectsAndTypeMappingFollowTheSourceProduct() {
		DatabaseMetaData iris = (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {DatabaseMetaData.class}, (p, m, a) -> switch (m.getName()) {
					case "getDatabaseProductName" -> "InterSystems IRIS";
					case "getIdentifierQuoteString" -> "\"";
					default -> null;
				});
		assertTrue(new DialectFactory("iris").create(iris) instanceof IrisDialect);

		ColumnInfo other = new ColumnInfo("T", "C", Types.OTHER, "%List", 0, 0);
		assertEquals(other, SourceColumnTypeMapper.forSource("InterSystems IRIS").apply(other));
		ColumnInfo decimal = new ColumnInfo("T", "D", Types.DECIMAL, "DECIMAL", 38, 10);
		ColumnInfo normalized = SourceColumnTypeMapper.forSource("H2").withNormalizer(new ColumnTypeNormalizer("shop")).apply(decimal);
		assertEquals(Types.DECIMAL, normalized.getJdbcType());
		assertTrue(normalized.getPrecision() <= 19, String.valueOf(normalized.getPrecision()));
	}

	@Test
	void engineErrorsAreTranslatedForTheUser() {
		Throwable unknown = QueryCloudErrors.translate(new RuntimeException("From line 1: Object 'ORDRS' not found"), List.of("shop", "files"));
		assertEquals(ErrorCode.UNKNOWN_OBJECT, ((QueryCloudException) unknown).getErrorCode());
		assertTrue(unknown.getMessage().contains("shop, files"), unknown.getMessage());
		RuntimeException plain = new RuntimeException("disk full");
		assertEquals(plain, QueryCloudErrors.translate(plain, List.of()));
	}

	@Test
	void licenceLimitsPerEditionAndTheFreeEditionRefusal() {
		assertTrue(QueryCloudLicense.limitsFor(Edition.FREE).isNone());
		assertTrue(QueryCloudLicense.limitsFor(Edition.NAMED_USER).allows(5));
		assertFalse(QueryCloudLicense.limitsFor(Edition.NAMED_USER).allows(6));
		assertTrue(QueryCloudLicense.limitsFor(Edition.ENTERPRISE).allows(100));

		QueryCloudMgr manager = new QueryCloudMgr();
		Server server = new Server();
		server.setDriverPrefix(Server.QUERY_CLOUD_V2_DRIVERPREFIX);
		manager.setServer(server, true);
		manager.setConnectionProvider(new ConnectionBridge() {
			@Override
			public java.sql.Connection openConnection(ServerReference reference, String namespace) {
				throw new AssertionError("no source may be opened in the free edition");
			}
		});
		QueryCloudModelStore store = new QueryCloudModelStore(dir.toFile());
		store.save(store.parse(String.format(MODEL, 1, ""), "model.json"));
		manager.setModelStore(store);
		QueryCloudException refused = assertThrows(QueryCloudException.class, manager::connectToServer);
		assertEquals(ErrorCode.LICENSE_BLOCKED, refused.getErrorCode());
	}
}
