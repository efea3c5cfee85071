/*
 * Tests the driver-file tools of the manager in four nested groups: checksum parsing and
 * repository address rules, verified downloads, bundle export and import, and jar scanning with
 * coordinate guessing. All share one byte array with its known SHA-256 digest and a temporary
 * folder from the outer instance. The download group starts a local HTTPS server and, for that
 * test only, swaps the JVM's default SSLContext. It serves repository files from a map the test
 * edits between steps, so it can present tampered files, missing checksums and redirects.
 */
package de.velvonia.mgr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Download, bundle and scan of driver files; the network is a local HTTPS server only. */
class DriverFilesTest {

	/**
	 * These bytes are only hashed, copied and compared; nothing ever opens them as a jar.
	 */
	static final byte[] JAR = "not really a jar, but bytes to verify".getBytes(StandardCharsets.UTF_8);
	/**
	 * The lower-case hex SHA-256 of JAR, as the Checksum.ofFile assertion below confirms.
	 */
	static final String JAR_SHA256 = "52b354332a60b377f1fdd6297f9ee2b799fc8d2120d85277485d927adedf0fcc";

	/**
	 * A fresh folder for each test; the nested classes are inner classes and reach it through the
	 * outer instance.
	 */
	@TempDir
	Path dir;

	@Nested
	class ChecksumsAndRepositoryRules {

		MavenRepository central = MavenRepository.mavenCentral();
		Artifact pg = new Artifact("org.postgresql", "postgresql", "42.7.5", null);

		@Test
		void sidecarTextAndUserInput() throws IOException {
			// Parsing accepts a sidecar line in upper case with a file name after the digest, and
			// still equals the lower-case checksum.
			assertEquals(new Checksum(HashAlgorithm.SHA_256, JAR_SHA256),
					Checksum.parse(HashAlgorithm.SHA_256, JAR_SHA256.toUpperCase() + "  driver.jar\n"));
			assertEquals(new Checksum(HashAlgorithm.SHA_256, JAR_SHA256),
					Checksum.ofFile(HashAlgorithm.SHA_256, Files.write(dir.resolve("x.jar"), JAR)));
			// Each of these gives null rather than an exception: a digest one character short, a
			// 64-character digest for SHA-1, a non-hex character, and blank text.
			assertNull(Checksum.parse(HashAlgorithm.SHA_256, JAR_SHA256.substring(1)));
			assertNull(Checksum.parse(HashAlgorithm.SHA_1, JAR_SHA256));
			assertNull(Checksum.parse(HashAlgorithm.SHA_256, "z" + JAR_SHA256.substring(1)));
			assertNull(Checksum.parse(HashAlgorithm.SHA_256, "  "));
		}

		@Test
		void artifactAndSidecarAddresses() throws IOException {
			// Layout checked here: the group's dots become slashes, then artifact, version and
			// "artifact-version.jar"; the sidecar adds the algorithm as an extension.
			String jar = "https://repo1.maven.org/maven2/org/postgresql/postgresql/42.7.5/postgresql-42.7.5.jar";
			assertEquals(URI.create(jar), central.resolveUri(pg));
			assertEquals(URI.create(jar + ".sha512"), central.resolveSidecarUri(pg, HashAlgorithm.SHA_512));
			// A base URI without a trailing slash gets one, so relative paths resolve below it
			// instead of replacing its last segment.
			assertEquals("https://nexus.corp/repo/",
					new MavenRepository("Corp", URI.create("https://nexus.corp/repo")).getUri().toString());
			// A version that climbs out with ".." and a group with an empty segment are both
			// rejected before any URI is returned.
			assertThrows(ManagerException.class, () -> central.resolveUri(new Artifact("org.x", "x", "../../1", null)));
			assertThrows(ManagerException.class, () -> central.resolveUri(new Artifact("org..x", "x", "1", null)));
		}

		@Test
		void onlyHttpsOnTheRepositoryHostWithoutCredentials() throws IOException {
			// Case in scheme and host and an explicit port 443 are accepted, and the URI comes
			// back unchanged.
			URI ok = URI.create("HTTPS://REPO1.maven.org:443/maven2/a.jar");
			assertEquals(ok, central.checkFetchUri(ok));
			// Rejected in turn: plain http, another host, user info, another port, and a file URI.
			for (String bad : List.of("http://repo1.maven.org/maven2/a.jar", "https://evil.example/maven2/a.jar",
					"https://user:pw@repo1.maven.org/maven2/a.jar", "https://repo1.maven.org:8443/maven2/a.jar",
					"file:///etc/passwd")) {
				assertThrows(IOException.class, () -> central.checkFetchUri(URI.create(bad)), bad);
			}
			// The constructor enforces the same rules on the base: no plain http and no user info.
			assertThrows(IllegalArgumentException.class, () -> new MavenRepository("x", URI.create("http://repo/")));
			assertThrows(IllegalArgumentException.class, () -> new MavenRepository("x", URI.create("https://u@repo/")));
		}
	}

	@Nested
	class Downloads {

		/**
		 * The expected size is JAR.length and the mode is AUTO_DOWNLOAD, so only the URI and the
		 * checksum vary between cases.
		 */
		DriverEntry entry(String uri, String checksum) {
			return new DriverEntry("x", "X", "1", "x-1.jar", uri, checksum, JAR.length, "", "https://x.example/",
					DownloadMode.AUTO_DOWNLOAD);
		}

		@Test
		void catalogueDownloadRefusesUnsafeAddressesBeforeTouchingTheDisk() {
			Path target = dir.resolve("drivers");
			for (String bad : List.of("http://repo1.maven.org/x-1.jar", "https://evil.example/x-1.jar",
					"https://u:p@repo1.maven.org/x-1.jar", "https://repo1.maven.org:8443/x-1.jar")) {
				assertThrows(IOException.class,
						() -> DriverDownloader.download(entry(bad, JAR_SHA256), target, null, null, null), bad);
			}
			// The target folder was never created, so each address check ran before any
			// file-system work.
			assertFalse(Files.exists(target));
			DriverEntry manual = new DriverEntry("m", "M", "1", "m.jar", null, null, 0, "", "https://m.example/",
					DownloadMode.MANUAL_DOWNLOAD);
			// A manual-download entry has no URI or checksum and is refused with an argument error
			// rather than an I/O error.
			assertThrows(IllegalArgumentException.class, () -> DriverDownloader.download(manual, target, null, null, null));
		}

		@Test
		void copyKeepsOnlyVerifiedFiles() throws IOException {
			Path part = dir.resolve("x.jar.part");
			// Holds the last (done, total) pair the progress callback reported.
			long[] progress = new long[2];
			DriverDownloader.copyVerifiedFile(new ByteArrayInputStream(JAR), part, JAR.length, HashAlgorithm.SHA_256,
					JAR_SHA256, (done, total) -> { progress[0] = done; progress[1] = total; }, null);
			assertArrayEquals(JAR, Files.readAllBytes(part));
			assertArrayEquals(new long[] {JAR.length, JAR.length}, progress);

			// Every occurrence of the digest's first character becomes '0', or '1' if it already
			// was '0'. The result is still 64 hex characters but no longer matches.
			String other = JAR_SHA256.replace(JAR_SHA256.charAt(0), JAR_SHA256.charAt(0) == '0' ? '1' : '0');
			// A wrong checksum with an expected size of 0 fails verification, and the .part file
			// is removed afterwards.
			assertThrows(DriverVerificationException.class, () -> DriverDownloader.copyVerifiedFile(
					new ByteArrayInputStream(JAR), part, 0, HashAlgorithm.SHA_256, other, null, null));
			assertFalse(Files.exists(part));
			// An expected size one byte larger than the stream also fails verification.
			assertThrows(DriverVerificationException.class, () -> DriverDownloader.copyVerifiedFile(
					new ByteArrayInputStream(JAR), part, JAR.length + 1, HashAlgorithm.SHA_256, JAR_SHA256, null, null));
			// A cancel supplier that returns true ends the copy with DownloadCanceledException,
			// and again no .part file is left.
			assertThrows(DownloadCanceledException.class, () -> DriverDownloader.copyVerifiedFile(
					new ByteArrayInputStream(JAR), part, 0, HashAlgorithm.SHA_256, JAR_SHA256, null, () -> true));
			assertFalse(Files.exists(part));
		}

		/**
		 * A Maven repository on a local HTTPS server. The code reads trust from the JVM's default SSLContext, so the
		 * test trusts its self-signed certificate there for the duration.
		 */
		@Test
		void resolveAndFetchFromALocalRepository() throws Exception {
			Path keyStore = dir.resolve("server.p12");
			// Runs keytool from the running JDK to create a self-signed EC key pair whose
			// alternative names cover both the host name and the numeric loopback address.
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
					"-keystore", keyStore.toString(), "-storepass", "changeit").redirectErrorStream(true).start();
			// keytool's merged output becomes the failure message when it exits non-zero.
			assertEquals(0, keytool.waitFor(), new String(keytool.getInputStream().readAllBytes()));
			KeyStore ks = KeyStore.getInstance(keyStore.toFile(), "changeit".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The same store serves as key store and trust store, which makes the server's
			// self-signed certificate trusted by this context.
			tmf.init(ks);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

			// Request path to response bytes; the test edits this map between steps to change what
			// the server serves.
			Map<String, byte[]> files = new HashMap<>();
			// Port 0 lets the system pick a free port, read back later through getAddress().
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				byte[] body = files.get(path);
				if (path.startsWith("/moved/")) { // to the same server under another host name
					exchange.getResponseHeaders().add("Location", "https://127.0.0.1:" + server.getAddress().getPort()
							+ path.substring("/moved".length()));
				}
				// "/moved/..." always gets 302 with the Location set above; any other path gets
				// 200 with its bytes, or 404 and length -1 (no body) when the map has none.
				exchange.sendResponseHeaders(path.startsWith("/moved/") ? 302 : body == null ? 404 : 200,
						body == null ? -1 : body.length);
				exchange.getResponseBody().write(body == null ? new byte[0] : body);
				exchange.close();
			});
			server.start();
			// The previous default is kept and restored in the finally block, so other tests in
			// the JVM keep their normal trust.
			SSLContext before = SSLContext.getDefault();
			SSLContext.setDefault(tls);
			try {
				// The base uses the host name, not the number, so the redirect below moves to a
				// different host string on the same server.
				URI base = URI.create("https://localhost:" + server.getAddress().getPort() + "/repo/");
				MavenRepository repo = new MavenRepository("Local", base);
				Artifact a = new Artifact("org.example", "drv", "1.0", null);
				String jar = "/repo/org/example/drv/1.0/drv-1.0.jar";
				files.put(jar, JAR);
				files.put(jar + ".sha256", (JAR_SHA256 + "  drv-1.0.jar\n").getBytes(StandardCharsets.US_ASCII));

				// With a sidecar present and no user checksum, the checksum source is the
				// repository.
				DriverResolution r = DriverDownloader2.resolveChecksum(repo, a, null, null, null);
				assertEquals(ChecksumSource.REPOSITORY, r.source());
				Path stored = DriverDownloader2.fetchDriver(r, dir.resolve("lib"), null, null, null);
				assertArrayEquals(JAR, Files.readAllBytes(stored));
				// The stored file is the only entry in the folder, so no temporary file was left
				// behind.
				assertEquals(List.of(stored), List.of(Files.list(dir.resolve("lib")).toArray()));
				// A user checksum in upper case that matches the sidecar is reported as confirmed
				// by the repository.
				assertEquals(ChecksumSource.USER_SUPPLIED_CONFIRMED_BY_REPOSITORY,
						DriverDownloader2.resolveChecksum(repo, a, JAR_SHA256.toUpperCase(), null, null).source());
				// A well-formed user checksum that disagrees with the sidecar is a verification
				// failure; a malformed one like "abc" is a plain IOException.
				assertThrows(DriverVerificationException.class,
						() -> DriverDownloader2.resolveChecksum(repo, a, "0".repeat(64), null, null));
				assertThrows(IOException.class, () -> DriverDownloader2.resolveChecksum(repo, a, "abc", null, null));

				// A repository serving other bytes than its checksum says: nothing is stored.
				files.put(jar, "tampered".getBytes(StandardCharsets.US_ASCII));
				// r still carries the old checksum, so the new bytes fail it.
				assertThrows(DriverVerificationException.class, () -> DriverDownloader2.fetchDriver(r,
						dir.resolve("lib2"), null, null, null));
				// Files.list would throw if lib2 were missing, so the folder must exist and be
				// empty after the failed fetch.
				assertEquals(0, Files.list(dir.resolve("lib2")).count());

				// No published checksum and none entered: refused. A user-entered one alone is enough.
				files.remove(jar + ".sha256");
				// Without the sidecar and without a user checksum, resolution is refused.
				assertThrows(IOException.class, () -> DriverDownloader2.resolveChecksum(repo, a, null, null, null));
				assertEquals(ChecksumSource.USER_SUPPLIED,
						DriverDownloader2.resolveChecksum(repo, a, JAR_SHA256, null, null).source());

				// A redirect to another host is refused after it was followed.
				MavenRepository moved = new MavenRepository("Moved", base.resolve("/moved/repo/"));
				files.put(jar, JAR);
				IOException away = assertThrows(IOException.class, () -> DriverDownloader2.fetchDriver(
						new DriverResolution(moved, a, moved.resolveUri(a), r.checksum(), r.source()),
						dir.resolve("lib3"), null, null, null));
				// The error message must name the host the redirect led to.
				assertTrue(away.getMessage().contains("127.0.0.1"), away.getMessage());
			} finally {
				SSLContext.setDefault(before);
				server.stop(0);
			}
		}
	}

	@Nested
	class Bundles {

		@Test
		void exportImportAndReuse() throws IOException {
			File h2 = Files.write(dir.resolve("h2-2.2.224.jar"), JAR).toFile();
			File pg = Files.write(dir.resolve("postgresql-42.7.5.jar"), "pg".getBytes(StandardCharsets.UTF_8)).toFile();
			Path zip = dir.resolve("drivers.zip");
			// A fixed Instant is passed so exportedAt can be compared exactly after reading the
			// manifest back.
			BundleWriter.exportBundle(zip, List.of(
					new DriverSource2("jdbc.h2_v2", "H2", "jdbc.h2_v2", "H2 2", "2.2.224", "org.h2.Driver",
							DriverSource.BUILTIN_OVERRIDE, null, List.of(h2)),
					new DriverSource2("jdbc.postgresql", "PostgreSQL", "jdbc.postgresql", "PostgreSQL", null,
							"org.postgresql.Driver", DriverSource.CUSTOM, "mine", List.of(pg))),
					Instant.parse("2026-01-02T03:04:05Z"), null, null);

			BundleManifest manifest = BundleReader.readManifest(zip);
			assertEquals(Instant.parse("2026-01-02T03:04:05Z"), manifest.exportedAt());
			// The entry name is "drivers/", then the prefix with '.' replaced by '_' (jdbc.h2_v2
			// becomes jdbc_h2_v2), then the file name.
			assertEquals("drivers/jdbc_h2_v2/h2-2.2.224.jar", manifest.drivers().get(0).files().get(0).entryName());
			assertEquals(new Checksum(HashAlgorithm.SHA_256, JAR_SHA256),
					manifest.drivers().get(0).files().get(0).checksum());
			assertEquals(DriverSource.CUSTOM, manifest.drivers().get(1).origin());
			// The JSON round trip must yield an equal manifest.
			assertEquals(manifest, BundleManifest.fromJson(manifest.toJson()));

			Path target = dir.resolve("imported");
			// The first extraction writes both files; the second finds identical files in place
			// and reports both as reused.
			assertEquals(List.of(false, false), BundleReader.extractBundle(zip, manifest, target, null, null).stream()
					.map(ImportedFile::reused).toList());
			assertArrayEquals(JAR, Files.readAllBytes(target.resolve("h2-2.2.224.jar")));
			assertEquals(List.of(true, true), BundleReader.extractBundle(zip, manifest, target, null, null).stream()
					.map(ImportedFile::reused).toList());

			// A different file with the target's name is kept, and the import lands beside it as
			// "name (2).jar".
			Files.writeString(target.resolve("postgresql-42.7.5.jar"), "someone else's");
			Path copy = BundleReader.extractBundle(zip, manifest, target, null, null).get(1).target();
			assertEquals("postgresql-42.7.5 (2).jar", copy.getFileName().toString());
		}

		@Test
		void unsafeOrBrokenManifestsAreRefused() throws IOException {
			// The replacements below depend on toJson writing exactly the substrings
			// "drivers/d/x.jar", "\"formatVersion\" : 1" and "sha256".
			String safe = new BundleManifest(1, null, List.of(new BundleDriver(null, null, "d", null, null, null, null,
					null, List.of(new BundleFile("drivers/d/x.jar", new Checksum(HashAlgorithm.SHA_256, JAR_SHA256))))))
					.toJson();
			// Rejected entry paths: parent steps, an absolute path, backslashes, a path outside
			// drivers/, a trailing "..", and a drive letter. Backslashes are doubled to stay valid
			// JSON.
			for (String bad : List.of("drivers/../../evil.jar", "/etc/evil.jar", "drivers\\d\\x.jar", "evil.jar",
					"drivers/d/..", "C:/evil.jar")) {
				assertThrows(ManagerException.class, () -> BundleManifest.fromJson(safe.replace("drivers/d/x.jar",
						bad.replace("\\", "\\\\"))), bad);
			}
			// Each must fail: empty text, an array, cut-off JSON, format version 2, a non-hex
			// digest and an unknown algorithm name.
			for (String broken : List.of("", "[]", "{", safe.replace("\"formatVersion\" : 1", "\"formatVersion\" : 2"),
					safe.replace(JAR_SHA256, "nothex"), safe.replace("sha256", "md5"))) {
				assertThrows(ManagerException.class, () -> BundleManifest.fromJson(broken), broken);
			}

			// A zip whose manifest points outside the target (zip slip) is refused on reading.
			Path zip = dir.resolve("slip.zip");
			// The zip holds an entry that climbs out of its folder and a manifest naming it;
			// reading the manifest alone must already refuse it.
			try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
				out.putNextEntry(new ZipEntry("drivers/../../evil.jar"));
				out.write(JAR);
				out.putNextEntry(new ZipEntry("manifest.json"));
				out.write(safe.replace("drivers/d/x.jar", "drivers/../../evil.jar").getBytes(StandardCharsets.UTF_8));
			}
			assertThrows(ManagerException.class, () -> BundleReader.readManifest(zip));
			// A file that is not a zip at all is refused with ManagerException as well.
			Path plain = Files.writeString(dir.resolve("plain.zip"), "no zip");
			assertThrows(ManagerException.class, () -> BundleReader.readManifest(plain));
		}
	}

	@Nested
	class ScanAndCoordinates {

		/**
		 * Builds a jar that can hold the compiled test driver class, a ServiceLoader file naming
		 * it, both, or neither.
		 */
		Path jar(String name, boolean withClass, boolean withService) throws IOException {
			Path jar = dir.resolve(name);
			try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar));
					InputStream cls = DriverFilesTest.class.getResourceAsStream("ScannedDriver.class")) {
				if (withClass) {
					out.putNextEntry(new ZipEntry("de/velvonia/mgr/ScannedDriver.class"));
					cls.transferTo(out);
				}
				if (withService) {
					out.putNextEntry(new ZipEntry("META-INF/services/java.sql.Driver"));
					// A comment line and a CRLF line end, so the scan must skip comments and trim
					// line ends to find the class name.
					out.write("# comment\r\nde.velvonia.mgr.ScannedDriver\n".getBytes(StandardCharsets.UTF_8));
				}
			}
			return jar;
		}

		@Test
		void driverClassFromServiceFileOrByteCode() throws IOException {
			// The same class is found through the service file in a.jar and from the class bytes
			// alone in b.jar; an empty jar yields no drivers.
			DriverScanResult service = DriverScanner.scan(List.of(jar("a.jar", true, true).toFile()));
			assertTrue(service.isFromServiceFile());
			assertEquals("de.velvonia.mgr.ScannedDriver", service.getDrivers().get(0).getClassName());
			DriverScanResult byteCode = DriverScanner.scan(List.of(jar("b.jar", true, false).toFile()));
			assertFalse(byteCode.isFromServiceFile() || byteCode.isSizeCapExceeded());
			assertEquals("de.velvonia.mgr.ScannedDriver", byteCode.getDrivers().get(0).getClassName());
			assertTrue(DriverScanner.scan(List.of(jar("c.jar", false, false).toFile())).getDrivers().isEmpty());
		}

		@Test
		void coordinateGuesses() {
			// The coordinate comes from the jar name "postgresql-42.7.5.jar"; the prefix is
			// matched despite its upper case, and the text file is ignored.
			assertEquals("org.postgresql:postgresql:42.7.5", MavenCoordinateResolver
					.findCoordinate("JDBC.PostgreSQL", List.of("notes.txt", "/opt/d/postgresql-42.7.5.jar")).get().toString());
			// A Windows-style path with backslashes still yields the file name and its version.
			assertEquals("com.intersystems:intersystems-jdbc:3.10.3", MavenCoordinateResolver
					.findCoordinate("drv_iris.2024.1", List.of("C:\\iris\\intersystems-jdbc-3.10.3.jar")).get().toString());
			// The platform suffix after the version is dropped, leaving version 1.1.3.
			assertEquals("org.duckdb:duckdb_jdbc:1.1.3",
					MavenCoordinateResolver.findCoordinate("jdbc.duckdb", List.of("duckdb_jdbc-1.1.3-osx_arm64.jar"))
							.get().toString());
			// Jar names without a version give no coordinate.
			assertTrue(MavenCoordinateResolver.findCoordinate("jdbc.h2_v2", List.of("h2.jar", "h2-.jar")).isEmpty());
			assertTrue(MavenCoordinateResolver.findCoordinate("jdbc.oracle", List.of("ojdbc11-23.jar")).isEmpty());
		}
	}
}

/** The driver class the scan test packs into a jar. */
class ScannedDriver implements Driver {
	/**
	 * Each method returns a fixed value; the scan tests use only the compiled class bytes and the
	 * class name.
	 */
	@Override public Connection connect(String url, Properties info) { return null; }
	@Override public boolean acceptsURL(String url) { return false; }
	@Override public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
	@Override public int getMajorVersion() { return 1; }
	@Override public int getMinorVersion() { return 0; }
	@Override public boolean jdbcCompliant() { return false; }
	@Override public Logger getParentLogger() { return Logger.getGlobal(); }
}
