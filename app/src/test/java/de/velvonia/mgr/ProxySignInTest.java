/*
 * Tests the proxy sign-in against a local HTTP server that acts as a proxy. The server answers 407
 * with a Basic challenge until the request carries the expected Proxy-Authorization header, then
 * answers 200. A scripted prompt, Answers, hands out credentials from a list and records each
 * request. The tests check that a rejected answer is asked again, that an accepted pair is cached
 * for later authenticators, and that a cancelled prompt ends with an IOException. Cached
 * credentials are cleared before and after each test because that cache outlives any single
 * authenticator.
 */
package de.velvonia.mgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.velvonia.gui.dialogs.ProxyCredentialDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The proxy sign-in against a local proxy that asks for Basic credentials. */
class ProxySignInTest {

	HttpServer proxy;

	@BeforeEach
	void startProxy() throws IOException {
		// Clears any pair cached by an earlier test, which would otherwise answer the proxy before
		// the prompt is asked.
		ProxyAuthenticator.clearCachedCredentials();
		String expected = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes(StandardCharsets.UTF_8));
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			// Only the exact header "Basic " plus the Base64 of "user:password" for the expected
			// pair counts as signed in.
			boolean signedIn = expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
			if (!signedIn) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"corp\"");
			}
			// Length -1 sends the status with no body.
			exchange.sendResponseHeaders(signedIn ? 200 : 407, -1);
			exchange.close();
		});
		proxy.start();
	}

	@AfterEach
	void stopProxy() {
		proxy.stop(0);
		ProxyAuthenticator.clearCachedCredentials();
	}

	/** A prompt that answers from a list and records what it was asked. */
	static final class Answers extends ProxyCredentialDialog {
		/**
		 * Each request in the order it was asked; its size picks the next answer.
		 */
		final List<ProxyAuthRequest> asked = new ArrayList<>();
		final List<String[]> answers;

		Answers(List<String[]> answers) {
			super(null);
			this.answers = answers;
		}

		@Override
		public boolean allowsPrompt() {
			return true;
		}

		@Override
		public ProxyCredentials provideCredentials(ProxyAuthRequest request) {
			asked.add(request);
			// The n-th request gets the n-th answer. A null answer yields null credentials, as a
			// cancelled dialog would; asking more often than the list allows throws
			// IndexOutOfBoundsException.
			String[] answer = answers.get(asked.size() - 1);
			return answer == null ? null : new ProxyCredentials(answer[0], answer[1].toCharArray());
		}
	}

	int get(ProxyAuthenticator authenticator) throws Exception {
		// Every request goes through the local proxy; the target host is never reached, because
		// the proxy answers on its own.
		HttpClient.Builder builder = HttpClient.newBuilder().proxy(ProxySelector.of(proxy.getAddress()));
		// The authenticator is set only when one exists.
		if (authenticator.getAuthenticator() != null) {
			builder.authenticator(authenticator.getAuthenticator());
		}
		try (HttpClient client = builder.build()) {
			return client.send(HttpRequest.newBuilder(URI.create("http://driver.example/x.jar")).build(),
					HttpResponse.BodyHandlers.discarding()).statusCode();
		}
	}

	@Test
	void aRejectedAnswerIsAskedAgainAndTheAcceptedOneRemembered() throws Exception {
		Answers prompt = new Answers(List.of(new String[] {"ann", "wrong"}, new String[] {"ann", "secret"}));
		ProxyAuthenticator authenticator = ProxyAuthenticator.create(prompt);
		assertEquals(200, get(authenticator));
		// Two prompts: the first is not marked as a retry, the second is, after the wrong password
		// got a 407.
		assertEquals(2, prompt.asked.size());
		assertFalse(prompt.asked.get(0).invalidPrevious());
		assertTrue(prompt.asked.get(1).invalidPrevious());
		// The realm comes from the proxy's challenge header.
		assertEquals("corp", prompt.asked.get(0).realm());

		// A new authenticator takes the remembered pair without asking.
		Answers unused = new Answers(List.of());
		// An empty answer list would throw if asked, so success here shows the cached pair was
		// used.
		assertEquals(200, get(ProxyAuthenticator.create(unused)));
		assertTrue(unused.asked.isEmpty());
	}

	@Test
	void aCancelledPromptEndsTheSignIn() throws Exception {
		Answers prompt = new Answers(java.util.Collections.singletonList((String[]) null));
		ProxyAuthenticator authenticator = ProxyAuthenticator.create(prompt);
		assertThrows(IOException.class, () -> get(authenticator));
		// The cancelled prompt leaves the authenticator both cancelled and marked as having tried.
		assertTrue(authenticator.isCanceled() && authenticator.hasAttempted());
		// Without a prompt and a default authenticator nothing answers the proxy.
		assertEquals(407, get(ProxyAuthenticator.createWithoutProvider()));
	}
}
