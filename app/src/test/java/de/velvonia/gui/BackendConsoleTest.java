/*
 * Runs the command-line console against configuration folders in a temporary directory and checks
 * what it prints and writes. Most tests go through run, which fails on any non-zero exit code. The
 * gated test builds its own console because both its commands must return 1. folder fills each
 * configuration folder from the /config test resources.
 */
package de.velvonia.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melbedor.cachemonitor.config.Server;
import de.melbedor.cachemonitor.config.UserPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the configuration area, run through the start's commands. */
class BackendConsoleTest {

	@TempDir
	Path dir;

	/** Runs one command and returns what it printed; fails on a non-zero exit code. */
	static String run(String... args) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Output goes to a UTF-8 PrintStream with autoflush on, so bytes holds everything printed
		// once run returns.
		int rc = new BackendConsole(new PrintStream(bytes, true, StandardCharsets.UTF_8)).run(args);
		String out = bytes.toString(StandardCharsets.UTF_8);
		// The printed text is the failure message, so a bad exit shows what the console said.
		assertEquals(0, rc, out);
		return out;
	}

	/** A config folder holding the given test resource. */
	Path folder(String name, String resource) throws IOException {
		Path folder = Files.createDirectories(dir.resolve(name));
		// The resource is copied under its own name, so config.json or config.xml sits directly in
		// the new folder.
		try (InputStream in = getClass().getResourceAsStream("/config/" + resource)) {
			Files.copy(in, folder.resolve(resource));
		}
		return folder;
	}

	@Test
	void serversListsTheTreeWithEachKind() throws IOException {
		String out = run("--config", folder("json", "config.json").toString(), "servers");
		// Groups end with a slash, each level indents two spaces, and each server shows its kind
		// in brackets; the empty last element makes the expected text end with a line separator.
		assertEquals(String.join(System.lineSeparator(), "Main Group/", "  Local H2  [JDBC]", "  Query Cloud  [Query Cloud]",
				"  InterSystems/", "    IRIS dev  [IRIS]", "    Cache prod  [Caché]", ""), out);
	}

	@Test
	void legacyConfigXmlIsMigratedToJsonKeepingTheObfuscatedScheme() throws IOException {
		Path folder = folder("xml", "config.xml");
		String out = run("--config", folder.toString(), "servers");
		assertTrue(out.contains("Old Cache  [Caché]") && out.contains("Shop DB  [JDBC]"), out);
		// Running against the XML folder writes config.json beside it, and the check below shows
		// the XML file is left in place.
		String json = Files.readString(folder.resolve("config.json"));
		assertTrue(json.contains("\"scheme\": \"obfuscated-v1\""), json);
		// The ssl setting is kept as the string "true".
		assertTrue(json.contains("\"ssl\": \"true\""), json);
		assertTrue(Files.exists(folder.resolve("config.xml")));
	}

	@Test
	void describeShowsTheConnectionWithoutItsPassword() throws IOException {
		String out = run("--config", folder("json", "config.json").toString(), "describe", "Local H2");
		assertTrue(out.contains("JDBC URL:       jdbc:h2:mem:demo"), out);
		// The password is reported as present, but its text never appears.
		assertTrue(out.contains("Password:       included (not shown)"), out);
		assertFalse(out.contains("secret"), out);
	}

	@Test
	void exportedServersAreImportedSavedAndLoadedAgainInBothForms() throws IOException {
		String source = folder("source", "config.json").toString();
		Path profile = dir.resolve("profile.json");
		Path mail = dir.resolve("mail.txt");
		// Two export forms: a plain profile file holding two servers, and, with --mail, a text
		// file holding one server that starts with the marker checked below.
		run("--config", source, "export-servers", profile.toString(), "Cache prod", "Local H2");
		run("--config", source, "export-servers", mail.toString(), "--mail", "IRIS dev");
		assertFalse(Files.readString(profile).contains("secret"));
		assertTrue(Files.readString(mail).startsWith("**XXS-CM-XXS**"));

		// The target folder starts empty; the imports create its config.json, which load then
		// reads back.
		Path target = Files.createDirectories(dir.resolve("target"));
		assertTrue(run("--config", target.toString(), "import-servers", profile.toString()).contains("imported: Cache prod"));
		assertTrue(run("--config", target.toString(), "import-servers", mail.toString()).contains("imported: IRIS dev"));

		UserPreferences loaded = UserPreferences.load(target.resolve("config.json").toFile());
		Server cache = loaded.getServer("Cache prod");
		// The imported servers keep their remote-namespace, read-only, property and environment
		// settings.
		assertTrue(cache.useRemoteNamespaces());
		assertTrue(cache.isReadOnly());
		assertEquals("MySQL", loaded.getServer("Local H2").getProperties().getProperty("MODE"));
		assertEquals(Server.Environment.DEVELOPMENT, loaded.getServer("IRIS dev").getEnvironment());
	}

	@Test
	void aiAndGofEndInTheirGatesRefusal() throws IOException {
		Path folder = Files.createDirectories(dir.resolve("gated"));
		Files.writeString(folder.resolve("config.json"), "{\"sdlConfig\":1,\"aiProviders\":[{\"id\":\"p1\",\"type\":\"OPENAI\","
				+ "\"label\":\"Work\",\"model\":\"m\",\"baseUrl\":\"https://localhost:1/v1\"}]}");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// One console serves both commands, so bytes collects both refusals.
		BackendConsole console = new BackendConsole(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		// The ai command ends with code 1 although a provider named Work is configured; the output
		// below shows the free-tier refusal.
		assertEquals(1, console.run(new String[] {"--config", folder.toString(), "ai", "Work", "explain SELECT 1"}));
		// x.gof is never created, and the output check shows the Global Browser gate message
		// rather than a file error.
		assertEquals(1, console.run(new String[] {"--config", folder.toString(), "gof", dir.resolve("x.gof").toString()}));
		String out = bytes.toString(StandardCharsets.UTF_8);
		assertTrue(out.contains("The AI Assistant is not available in the free"), out);
		assertTrue(out.contains("(the offline Global Browser) is not part of the Free Edition"), out);
	}

	@Test
	void legacyXmlServerDefinitionIsImportedWithWarnings() throws IOException {
		Path file = dir.resolve("server.xml");
		Files.writeString(file, "<java><object class=\"de.melbedor.cachemonitor.config.Server\">"
				+ "<void property=\"logicalName\"><string>Legacy IRIS</string></void>"
				+ "<void property=\"tlsMode\"><string>SOMETIMES</string></void>"
				+ "<void property=\"bogus\"><string>x</string></void></object></java>");
		// The server lands in Main Group, and the unknown TLS mode only adds a warning while the
		// import still exits with 0.
		String out = run("--config", Files.createDirectories(dir.resolve("c")).toString(), "import-servers", file.toString());
		assertTrue(out.contains("imported: Legacy IRIS -> Main Group"), out);
		assertTrue(out.contains("warning: Unbekannter TLS-Modus 'SOMETIMES'"), out);
	}
}
