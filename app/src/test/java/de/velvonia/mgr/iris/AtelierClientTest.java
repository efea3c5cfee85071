package de.velvonia.mgr.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melbedor.cachemonitor.config.Server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import standin.atelier.AtelierStandIn;

/** AtelierClient against the Atelier REST stand-in on an ephemeral localhost port. */
class AtelierClientTest {

	static final String HELLO = """
			/// Says hello.
			Class Demo.Hello Extends (%RegisteredObject, Demo.Base) [ Final ]
			{

			/// The greeting version.
			Parameter VERSION = 2;

			/// Who is greeted.
			Property Name As %String(MAXLEN = 50) [ Required ];

			/// Greets someone.
			ClassMethod Greet(name As %String = "World", ByRef times As %Integer, other) As %String [ Private ]
			{
				quit "Hello "_name_" {"
			}

			}
			""";

	@TempDir
	Path folder;
	AtelierStandIn standIn;
	AtelierClient client;

	@BeforeEach
	void start() throws IOException {
		Files.createDirectories(this.folder.resolve("USER"));
		Files.createDirectories(this.folder.resolve("%SYS"));
		Files.writeString(this.folder.resolve("USER/Demo.Hello.cls"), HELLO);
		Files.writeString(this.folder.resolve("%SYS/%ZTools.mac"), "ROUTINE %ZTools\n write \"tools\"\n");
		this.standIn = AtelierStandIn.start(this.folder, 0, "_SYSTEM", "SYS");
		this.client = this.connect("SYS");
	}

	@AfterEach
	void stop() {
		this.client.close();
		this.standIn.close();
	}

	AtelierClient connect(final String password) {
		final Server server = new Server();
		server.setIP("localhost");
		server.setWebserver("localhost");
		server.setWebserverport(String.valueOf(this.standIn.getPort()));
		server.setUser("_SYSTEM");
		server.storePassword(password);
		return new AtelierClient(server);
	}

	static void assertFails(final IrisServerException.ErrorCode code, final Executable call) {
		assertEquals(code, assertThrows(IrisServerException.class, call).getCode());
	}

	String lastRequest() {
		final List<String> requests = this.standIn.requests();
		return requests.get(requests.size() - 1);
	}

	@Test
	void readsDocumentsAndAnswersAnUnchangedOneFromTheEtagCache() throws Exception {
		assertEquals(HELLO, this.client.getClassSource("USER", "Demo.Hello"));
		assertTrue(this.lastRequest().endsWith(" -> 200"), this.lastRequest());
		assertEquals(HELLO, this.client.getDocument("USER", "Demo.Hello.cls"));
		assertEquals("GET /api/atelier/v2/USER/doc/Demo.Hello.cls -> 304", this.lastRequest());
		// a changed file gets a new ETag, so the cached copy is not used
		Files.writeString(this.folder.resolve("USER/Demo.Hello.cls"), "Class Demo.Hello\n{\n}\n");
		assertEquals("Class Demo.Hello\n{\n}\n", this.client.getDocument("USER", "Demo.Hello.cls"));
		// %SYS and %ZTools travel percent-encoded
		assertEquals("ROUTINE %ZTools\n write \"tools\"\n", this.client.getDocument("%SYS", "%ZTools.mac"));
		assertEquals("GET /api/atelier/v2/%25SYS/doc/%25ZTools.mac -> 200", this.lastRequest());
		assertFails(IrisServerException.ErrorCode.NOT_FOUND, () -> this.client.getDocument("USER", "Missing.cls"));
	}

	@Test
	void savesReadsBackAndDeletes() throws Exception {
		this.client.saveDocument("USER", "hello.mac", List.of("ROUTINE hello", " write \"hi, ä\"", " quit"));
		assertEquals("ROUTINE hello\n write \"hi, ä\"\n quit\n", Files.readString(this.folder.resolve("USER/hello.mac")));
		assertEquals("ROUTINE hello\n write \"hi, ä\"\n quit\n", this.client.getDocument("USER", "hello.mac"));
		// saving replaces the document and evicts the cached copy
		this.client.saveDocument("USER", "hello.mac", List.of("ROUTINE hello", " quit"));
		assertEquals("ROUTINE hello\n quit\n", this.client.getDocument("USER", "hello.mac"));

		this.client.deleteDocument("USER", "hello.mac");
		assertFalse(Files.exists(this.folder.resolve("USER/hello.mac")));
		assertFails(IrisServerException.ErrorCode.NOT_FOUND, () -> this.client.getDocument("USER", "hello.mac"));
		assertFails(IrisServerException.ErrorCode.NOT_FOUND, () -> this.client.deleteDocument("USER", "hello.mac"));
	}

	@Test
	void compileReportsTheErrorsTheServerFinds() throws Exception {
		final CompileResult good = this.client.compile("USER", List.of("Demo.Hello.cls"), "cuk");
		assertTrue(good.getSuccess());
		assertEquals(List.of(), good.getErrors());

		this.client.saveDocument("USER", "Demo.Broken.cls", List.of("Class Demo.Broken", "{", "Method Run()", "{", "}"));
		this.client.saveDocument("USER", "bad.mac", List.of("ROUTINE bad", "ERROR <here> & there"));
		final List<String> docs = List.of("Demo.Broken.cls", "bad.mac");
		final CompileResult bad = this.client.compile("USER", docs, "cuk");
		assertFalse(bad.getSuccess());
		// the server XML-escapes the texts, the client decodes them
		assertEquals(List.of("Demo.Broken.cls(5): 1 '{' not closed at the end of the class", "bad.mac(2): ERROR <here> & there"), bad.getErrors());
		assertEquals("Compilation failed with 2 error(s).", bad.getSummary());
		assertTrue(bad.getConsole().contains("Compiling bad.mac"), bad.getConsole().toString());
		// the way IrisMgr reports a failed compile to the UI
		final String message = new IrisCompileException("USER", docs, bad).getMessage();
		assertTrue(message.startsWith("Compiling Demo.Broken.cls, bad.mac in namespace 'USER' failed."), message);
		assertTrue(message.contains("Compilation failed with 2 error(s)."), message);
	}

	@Test
	void wrongPasswordIsAuthFailedAndUnknownPathsAreServerErrors() {
		try (AtelierClient wrong = this.connect("nope")) {
			assertFails(IrisServerException.ErrorCode.AUTH_FAILED, () -> wrong.getDocument("USER", "Demo.Hello.cls"));
		}
		assertEquals("GET /api/atelier/ -> 401", this.lastRequest());
		try (AtelierClient none = this.connect("")) {
			assertFails(IrisServerException.ErrorCode.NO_PASSWORD, () -> none.getDescriptor());
		}
		assertFails(IrisServerException.ErrorCode.SERVER_ERROR, () -> this.client.getDocument("USER", "not a name"));
	}

	@Test
	void indexesAClass() throws Exception {
		final List<ClassIndex> index = this.client.indexDocuments("USER", List.of("Demo.Hello.cls", "Missing.cls"));
		final ClassIndex hello = index.get(0);
		assertNull(hello.error());
		assertEquals("Says hello.", hello.description());
		assertEquals(List.of("%RegisteredObject", "Demo.Base"), hello.superClasses());
		assertTrue(hello.isFinal());
		assertEquals(new ClassMember("Greet", "Greets someone.", "Greet(name As %String, times As %Integer, other) As %String", false, false, false, true),
				hello.methods().get(0));
		assertEquals(new ClassMember("Name", "Who is greeted.", "Name As %String", false, false, false, false), hello.properties().get(0));
		assertEquals("VERSION", hello.parameters().get(0).name());
		assertEquals("Document 'Missing.cls' does not exist.", index.get(1).error());
	}

	@Test
	void searchesWithTheQueryRegex() throws Exception {
		final SearchResult found = this.client.search("USER", "hello", null, false, false, false, false, 10);
		assertEquals(3, found.getCount());
		assertFalse(found.getTruncated());
		final SearchMatch greet = found.getResults().get(0).getMatches().get(2);
		assertEquals("Greet", greet.getMember());
		assertEquals(14, greet.getLine());
		assertTrue(this.client.search("USER", "hello", "*.cls", false, false, false, false, 2).getTruncated());
		assertEquals(1, this.client.search("USER", "hello", null, false, true, false, false, 10).getCount());
		// % documents only with includeSystem
		assertEquals(0, this.client.search("%SYS", "tools", null, false, false, false, false, 10).getCount());
		assertEquals(2, this.client.search("%SYS", "tools", null, false, false, true, false, 10).getCount());
		assertFails(IrisServerException.ErrorCode.INVALID_REQUEST, () -> this.client.search("USER", "(", null, true, false, false, false, 10));
	}
}
