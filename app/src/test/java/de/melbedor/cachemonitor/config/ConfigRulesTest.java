/*
 * JUnit tests covering config loading and saving, legacy data, server transfer decoding, log
 * redaction and session and table-selection storage. Each test writes its fixture files into a
 * fresh temporary directory and then drives the load, save or decode call under test. They check
 * results through the public getters and through the text of the written files.
 */
package de.melbedor.cachemonitor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velvonia.log.Redact;
import de.velvonia.mgr.PasswordUnreadableException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that loading, saving and transferring the configuration rest on. */
class ConfigRulesTest {

	/**
	 * One server whose logicalName is filled in by String.format through the single %s.
	 */
	private static final String ONE_SERVER = "{\"sdlConfig\":1,\"groups\":[{\"groupName\":\"G\",\"servers\":"
			+ "[{\"id\":\"x\",\"logicalName\":\"%s\"}]}]}";

	/**
	 * JUnit injects a new empty directory for each test.
	 */
	@TempDir
	Path dir;

	@Test
	void corruptMainFileFallsBackToTheBackupAndLeavesItIntact() throws IOException {
		// The unknown cachingStrategy value makes the main file fail to load, so the loader must
		// turn to config_backup.json.
		Files.writeString(dir.resolve("config.json"), "{\"sdlConfig\":1,\"groups\":[{\"servers\":[{\"cachingStrategy\":\"BOGUS\"}]}]}");
		Files.writeString(dir.resolve("config_backup.json"), String.format(ONE_SERVER, "from backup"));

		// The first load proves the fallback.
		assertEquals("from backup", UserPreferences.load(dir.toString()).getGroups()[0].getServers()[0].getLogicalName());
		// The next start still finds the good copy.
		assertEquals("from backup", UserPreferences.load(dir.toString()).getGroups()[0].getServers()[0].getLogicalName());
	}

	@Test
	void corruptMainFileWithoutBackupFailsToLoad() throws IOException {
		// Format version 2 is above the version 1 used everywhere else, and there is no backup to
		// fall back to.
		Files.writeString(dir.resolve("config.json"), "{\"sdlConfig\":2}");
		IOException failure = assertThrows(IOException.class, () -> UserPreferences.load(dir.toString()));
		// The German cause message is checked, not just the exception type.
		assertTrue(failure.getCause().getMessage().contains("neueren Version"), failure.getCause().getMessage());
	}

	@Test
	void partlyUnderstoodConfigXmlStaysAuthoritative() throws IOException {
		// An XML config with a group "G" that also sets a colour property and holds one server
		// without properties.
		Files.writeString(dir.resolve("config.xml"), "<java><object class=\"de.melbedor.cachemonitor.config.UserPreferences\">"
				+ "<void property=\"groups\"><array class=\"de.melbedor.cachemonitor.config.Group\" length=\"1\"><void index=\"0\">"
				+ "<object class=\"de.melbedor.cachemonitor.config.Group\"><void property=\"groupName\"><string>G</string></void>"
				+ "<void property=\"colour\"><string>red</string></void><void property=\"servers\">"
				+ "<array class=\"de.melbedor.cachemonitor.config.Server\" length=\"1\"><void index=\"0\">"
				+ "<object class=\"de.melbedor.cachemonitor.config.Server\"/></void></array></void>"
				+ "</object></void></array></void></object></java>");

		assertEquals("G", UserPreferences.load(dir.toString()).getGroups()[0].getGroupName());
		// No config.json is written, so the XML file remains the file that is read.
		assertFalse(Files.exists(dir.resolve("config.json")));
	}

	@Test
	void legacyEncodedPasswordIsUnreadableAndNamesTheConnection() {
		Server server = new Server();
		server.setLogicalName("Old Cache");
		// The encoded flag turns the stored string into the legacy scheme; its content is not
		// examined here.
		server.setPasswd("T2QlbSByFNBfUD==");
		server.setPwdIsEncoded(true);

		assertEquals("obfuscated-v1", server.getPasswordScheme());
		assertTrue(server.isPasswordUnreadable());
		assertFalse(server.hasReadablePassword());
		// The exception carries the logical name so that the message can name the connection.
		assertEquals("Old Cache", assertThrows(PasswordUnreadableException.class, server::readPassword).getConnectionName());
	}

	@Test
	void plainPasswordIsReadAndNeverSavedForNeverSaveServers() throws IOException {
		File file = dir.resolve("config.json").toFile();
		// Server a uses plain, b uses plain with neverSavePassword, and c uses the unrecognised
		// scheme "rot13".
		Files.writeString(file.toPath(), "{\"sdlConfig\":1,\"groups\":[{\"groupName\":\"G\",\"servers\":["
				+ "{\"logicalName\":\"a\",\"password\":{\"scheme\":\"plain\",\"value\":\"pw\"}},"
				+ "{\"logicalName\":\"b\",\"neverSavePassword\":true,\"password\":{\"scheme\":\"plain\",\"value\":\"pw2\"}},"
				+ "{\"logicalName\":\"c\",\"password\":{\"scheme\":\"rot13\",\"value\":\"cj\"}}]}]}");
		UserPreferences prefs = UserPreferences.load(file);
		assertEquals("pw", prefs.getServer("a").readPassword());
		// An unrecognised scheme yields no password instead of a failure.
		assertNull(prefs.getServer("c").getPasswd());

		prefs.save(file);
		String saved = Files.readString(file.toPath());
		// The expected text includes the space after the colon, so it depends on the
		// pretty-printed output.
		assertTrue(saved.contains("\"value\": \"pw\""), saved);
		// Server b's password is dropped on save even though it was loaded.
		assertFalse(saved.contains("pw2"), saved);
	}

	@Test
	void importedPropertiesLoseLegacyCredentials() throws ServerTransferException {
		ServerTransfer.Result result = ServerTransfer.decodeProfileFile("{\"sdlServerTransfer\":1,\"servers\":[{\"logicalName\":\"a\","
				+ "\"passwd\":\"p\",\"properties\":{\"password\":\"p\",\"encrypt\":\"true\",\"ssl\":\"true\"}}]}");
		Server server = result.imported().get(0).server();
		// The password and encrypt properties are removed; only ssl survives.
		assertEquals(List.of("ssl"), List.copyOf(server.getProperties().stringPropertyNames()));
	}

	@Test
	void transferRejectsForeignAndNewerPayloads() {
		// Three rejections: text without the transfer markers, format version 2, and an XML
		// payload naming a class.
		assertThrows(ServerTransferException.class, () -> ServerTransfer.decodeMailText("no markers here"));
		assertThrows(ServerTransferException.class, () -> ServerTransfer.decodeProfileFile("{\"sdlServerTransfer\":2,\"servers\":[{}]}"));
		assertThrows(ServerTransferException.class,
				() -> ServerTransfer.decodeProfileFile("<java><object class=\"java.lang.ProcessBuilder\"/></java>"));
	}

	@Test
	void redactScrubsSecretsFromLogText() {
		// This line holds a password in the URL user info, a password query parameter and a token
		// value.
		String scrubbed = Redact.scrub("connect jdbc:postgresql://bob:hunter2@db/shop?password=hunter3 token: abc123");
		assertFalse(scrubbed.contains("hunter2") || scrubbed.contains("hunter3") || scrubbed.contains("abc123"), scrubbed);
		// The user name and host/path must stay readable.
		assertTrue(scrubbed.contains("bob") && scrubbed.contains("db/shop"), scrubbed);
	}

	@Test
	void aiProviderKeyFromTheConfigIsUnreadableWithoutTheVault() throws IOException {
		File file = dir.resolve("config.json").toFile();
		Files.writeString(file.toPath(), "{\"sdlConfig\":1,\"activeAiProviderId\":\"p1\",\"aiProviders\":[{\"id\":\"p1\","
				+ "\"type\":\"OPENAI\",\"label\":\"Work\",\"apiKey\":{\"scheme\":\"dpapi-v1\",\"value\":\"AAAA\"}}]}");
		UserPreferences prefs = UserPreferences.load(file);
		AiProvider provider = prefs.getAiProviders()[0];
		assertEquals("p1", prefs.getActiveAiProviderId());
		// The key counts as present yet unreadable.
		assertTrue(provider.hasApiKey() && provider.isApiKeyUnreadable());
		// The provider's label stands in for the connection name in the exception.
		assertEquals("Work", assertThrows(PasswordUnreadableException.class, provider::readApiKey).getConnectionName());
	}

	@Test
	void sessionIsSavedAndLoadedFromTheConfigFolder() throws IOException {
		// Points Session storage at the temporary directory for save and load.
		System.setProperty("changeduserpath", dir.toString());
		Session session = new Session();
		session.setFilepath("query.sql");
		session.setConnectionName("Local H2");
		session.save();

		Session loaded = Session.load();
		assertEquals("query.sql", loaded.getFilepath());
		assertEquals("Local H2", loaded.getConnectionName());
	}

	@Test
	void tableSelectionIsWrittenAndReadBack() throws Exception {
		TableSelectionModel model = new TableSelectionModel();
		TableEntry view = new TableEntry("V_ORDERS", "VIEW");
		view.setSelected(true);
		// The selection is set directly; the ORDERS table stays unselected.
		model.selection = List.of(new TableEntry("ORDERS", "TABLE"), view);
		File file = dir.resolve("selection.json").toFile();
		model.WriteToFile(file);

		// The read-back list keeps the written order, so index 1 is the view.
		List<TableEntry> read = TableSelectionModel.LoadFromFile(file).selection;
		assertEquals("V_ORDERS", read.get(1).getName());
		assertTrue(read.get(1).isView() && read.get(1).isSelected());
		assertFalse(read.get(0).isView() || read.get(0).isSelected());
	}
}
