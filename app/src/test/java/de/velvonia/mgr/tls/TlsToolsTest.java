package de.velvonia.mgr.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TLS probe against a local server, trust material loading and the host-name rules. */
class TlsToolsTest {

	private static final String PW = "changeit";

	@TempDir
	static Path dir;

	static KeyStore serverStore;
	static X509Certificate leaf;
	static X509Certificate ca;

	/** keytool builds a CA and a server certificate (SAN localhost, *.example.test) signed by it. */
	@BeforeAll
	static void createCertificates() throws Exception {
		keytool("-genkeypair", "-alias", "ca", "-keyalg", "EC", "-dname", "CN=Test CA", "-ext", "bc:c", "-keystore", "ca.p12");
		keytool("-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost", "-keystore", "server.p12");
		keytool("-certreq", "-alias", "server", "-keystore", "server.p12", "-file", "server.csr");
		keytool("-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", "server.csr", "-outfile", "server.pem", "-rfc",
				"-validity", "2", "-ext", "SAN=dns:localhost,dns:*.example.test");
		keytool("-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-rfc", "-file", "ca.pem");
		keytool("-importcert", "-alias", "ca", "-keystore", "server.p12", "-file", "ca.pem", "-noprompt");
		keytool("-importcert", "-alias", "server", "-keystore", "server.p12", "-file", "server.pem");
		serverStore = KeyStore.getInstance("PKCS12");
		serverStore.load(Files.newInputStream(dir.resolve("server.p12")), PW.toCharArray());
		leaf = (X509Certificate) serverStore.getCertificate("server");
		ca = (X509Certificate) serverStore.getCertificate("ca");
	}

	static String keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		command.addAll(List.of(args));
		command.addAll(List.of("-storetype", "PKCS12", "-storepass", PW));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	// --- TLS probe --------------------------------------------------------------------------------------------

	@Test
	void probeReportsChainProtocolAndCipherOfALocalServer() throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(serverStore, PW.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getByName("localhost"))) {
			CompletableFuture<SSLSession> served = CompletableFuture.supplyAsync(() -> {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					socket.startHandshake();
					return socket.getSession();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			TlsProbeResult probe = TlsCertificateFetcher.fetchServerCertificates("localhost", server.getLocalPort(), 0);
			SSLSession session = served.get(20, TimeUnit.SECONDS);

			assertEquals(List.of(leaf, ca), probe.chain());
			assertEquals(session.getProtocol(), probe.protocol());
			assertEquals(session.getCipherSuite(), probe.cipherSuite());
			assertEquals("localhost", probe.host());
			assertEquals(HostMatchResult.MATCH,
					HostNameVerifier.matchHostName(CertificateFingerprints.of(probe.chain().get(0)), probe.host()).result());
		}
	}

	@Test
	void probeTellsAClosedPortFromAPortWithoutTls() throws Exception {
		int closedPort;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = free.getLocalPort();
		}
		TlsConnectionException refused = assertThrows(TlsConnectionException.class,
				() -> TlsCertificateFetcher.fetchServerCertificates("127.0.0.1", closedPort, 0));
		assertEquals(TlsErrorCode.CONNECTION_FAILED, refused.getErrorCode(), refused.getMessage());

		try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture.runAsync(() -> {
				try (Socket socket = plain.accept(); OutputStream out = socket.getOutputStream()) {
					out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			TlsConnectionException noTls = assertThrows(TlsConnectionException.class,
					() -> TlsCertificateFetcher.fetchServerCertificates("127.0.0.1", plain.getLocalPort(), 0));
			assertEquals(TlsErrorCode.HANDSHAKE_FAILED, noTls.getErrorCode(), noTls.getMessage());
		}
	}

	// --- trust material ---------------------------------------------------------------------------------------

	@Test
	void certificateFilesAndStoresAreRead() throws Exception {
		Path chainPem = Files.writeString(dir.resolve("chain.pem"),
				Files.readString(dir.resolve("server.pem")) + Files.readString(dir.resolve("ca.pem")));
		assertEquals(List.of(leaf, ca), TrustStoreLoader.loadCertificates(chainPem));
		assertEquals(List.of(ca), TrustStoreLoader.loadCertificates(Files.write(dir.resolve("ca.der"), ca.getEncoded())));

		for (String type : List.of("PKCS12", "JKS")) {
			KeyStore store = KeyStore.getInstance(type);
			store.load(null, null);
			store.setCertificateEntry("ca", ca);
			Path file = dir.resolve("trust." + type);
			try (OutputStream out = Files.newOutputStream(file)) {
				store.store(out, "secret".toCharArray());
			}
			TrustStore trust = TrustStoreLoader.loadTrustStore(file, "secret".toCharArray());
			assertEquals(type, trust.type());
			assertEquals(List.of(ca), trust.certificates());
		}
		CertificateLoadException wrongPassword = assertThrows(CertificateLoadException.class,
				() -> TrustStoreLoader.loadTrustStore(dir.resolve("trust.PKCS12"), "wrong".toCharArray()));
		assertEquals(CertificateErrorCodes.KEY_STORE_UNREADABLE, wrongPassword.getErrorCode());
		assertTrue(wrongPassword.getMessage().contains("not correct"), wrongPassword.getMessage());
	}

	@Test
	void privateKeysAndForeignFilesAreRefusedWithTheirCode() throws Exception {
		String keyPem = "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(serverStore.getKey("server", PW.toCharArray()).getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
		Path withKey = Files.writeString(dir.resolve("with-key.pem"), Files.readString(dir.resolve("server.pem")) + keyPem);
		assertRefused(CertificateErrorCodes.PRIVATE_KEY_PRESENT, withKey, false);

		Path text = Files.writeString(dir.resolve("notes.txt"), "just some notes\n");
		assertRefused(CertificateErrorCodes.NOT_A_CERTIFICATE, text, false);
		assertRefused(CertificateErrorCodes.KEY_STORE_UNREADABLE, text, true);
		assertRefused(CertificateErrorCodes.FILE_UNREADABLE, dir.resolve("missing.pem"), false);
		assertRefused(CertificateErrorCodes.FILE_UNREADABLE, dir, true);
	}

	static void assertRefused(int code, Path file, boolean asStore) {
		CertificateLoadException refused = assertThrows(CertificateLoadException.class, () -> {
			if (asStore) {
				TrustStoreLoader.loadTrustStore(file, "secret".toCharArray());
			} else {
				TrustStoreLoader.loadCertificates(file);
			}
		});
		assertEquals(code, refused.getErrorCode(), refused.getMessage());
	}

	// --- host names -------------------------------------------------------------------------------------------

	@Test
	void hostNamesMatchExactlyOrByOneWildcardLabel() throws Exception {
		CertificateFingerprints fingerprints = CertificateFingerprints.of(leaf);
		assertEquals(List.of("localhost", "*.example.test"), fingerprints.sanDnsNames());
		Matcher listed = Pattern.compile("SHA-256\\): ([0-9A-F:]+)")
				.matcher(keytool("-list", "-alias", "server", "-keystore", "server.p12"));
		assertTrue(listed.find());
		assertEquals(listed.group(1), fingerprints.sha256());

		HostCheckResult exact = HostNameVerifier.matchHostName(fingerprints, "LocalHost.");
		assertEquals(HostMatchResult.MATCH, exact.result());
		assertEquals("localhost", exact.matchedEntry());
		HostCheckResult wildcard = HostNameVerifier.matchHostName(fingerprints, "db.example.test");
		assertEquals(HostMatchResult.MATCH, wildcard.result());
		assertEquals("*.example.test", wildcard.matchedEntry());

		for (String host : List.of("a.b.example.test", "example.test", "db.example.org")) {
			HostCheckResult mismatch = HostNameVerifier.matchHostName(fingerprints, host);
			assertEquals(HostMatchResult.NO_DNS_MATCH, mismatch.result(), host);
			assertNull(mismatch.matchedEntry());
			assertTrue(mismatch.message().contains("localhost, *.example.test"), mismatch.message());
		}
		assertEquals(HostMatchResult.HOST_IS_IP_ADDRESS, HostNameVerifier.matchHostName(fingerprints, "127.0.0.1").result());
		assertEquals(HostMatchResult.HOST_IS_IP_ADDRESS, HostNameVerifier.matchHostName(fingerprints, "::1").result());
	}
}
