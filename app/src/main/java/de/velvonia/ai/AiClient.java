package de.velvonia.ai;

import com.fasterxml.jackson.databind.JsonNode;

import de.melbedor.cachemonitor.config.AiProvider;
import de.velvonia.log.Log;
import de.velvonia.log.Redact;
import de.velvonia.mgr.PasswordUnreadableException;
import de.velvonia.mgr.ProxyAuthenticator;
import de.velvonia.mgr.querycloud.Edition;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * The network call of the AI Assistant.
 *
 * <p><b>Threading:</b> {@link #complete} makes a <i>blocking</i> request of up to 120 seconds and
 * refuses to run on the Event Dispatch Thread.</p>
 *
 * <p><b>Fail-closed licensing:</b> the {@link LicenseGuard} gate runs before the {@link HttpClient}
 * is built - a free-tier call makes no outbound connection.</p>
 *
 * <p>The wire format is decided by the {@link AiProtocol} resolved via {@link AiProtocol#forType};
 * this class owns the transport only. Redirects are not followed.</p>
 */
public final class AiClient {

	private static final Log log = Log.get(AiClient.class);

	/** Connect timeout. */
	private final Duration connectTimeout;

	/** Request timeout. */
	private final Duration requestTimeout;

	/**
	 * Creates the client with 10 s connect and 120 s request timeout.
	 */
	public AiClient() {
		this(Duration.ofSeconds(10), Duration.ofSeconds(120));
	}

	private AiClient(Duration connectTimeout, Duration requestTimeout) {
		this.connectTimeout = connectTimeout;
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Sends one completion request and returns the answer.
	 *
	 * <p><b>Must not run on the EDT</b> - it blocks for up to the configured timeout. The license check
	 * runs first, before any network activity.</p>
	 *
	 * <p>The API key is written only as a request header and scrubbed from every message this method
	 * produces, see {@link Redact#withoutSecret}. Response bodies are read up to 2 MiB.</p>
	 *
	 * @param config The endpoint configuration (base URL, type, model, key) - never null.
	 * @param request The provider-neutral request - never null.
	 * @param licenceTierSupplier The current-tier supplier; null = FREE.
	 * @return The completion answer - never null.
	 * @throws AiRequestException Not licensed (no network activity has happened), endpoint URL
	 *         invalid, no model configured, or the request failed (unreachable, timeout, HTTP error,
	 *         malformed answer); the message is safe to show in a dialog.
	 * @throws InterruptedException The request was cancelled.
	 */
	public AiResponse complete(AiEndpoint config, AiRequest request, Supplier<Edition> licenceTierSupplier)
			throws AiRequestException, InterruptedException {
		// Goes by thread name, because the dispatch threads are named AWT-EventQueue-N. A blocking
		// call here would freeze the UI for up to the request timeout.
		if (Thread.currentThread().getName().startsWith("AWT-EventQueue")) {
			throw new IllegalStateException("Ein KI-Aufruf darf nicht auf dem Event Dispatch Thread laufen "
					+ "(design/threading-model.md T1, ai-assistant-spec.md 7) - er wuerde die Oberflaeche bis zu "
					+ "120 Sekunden einfrieren. Richtiger Weg: AiRequestWorker (CMWorker, Kontext K2).");
		}
		if (config == null || request == null) {
			throw new IllegalArgumentException("endpoint und request sind Pflicht.");
		}
		// License gate before any network activity.
		try {
			// Must stay ahead of protocol resolution and client construction, so that a free-tier
			// call opens no connection. Status 0 marks a failure without an HTTP answer.
			LicenseGuard.requireLicense(licenceTierSupplier);
		} catch (AiLicenseException e) {
			log.info("AI request blocked by license policy before any network call: {}", e.getMessage());
			throw new AiRequestException(e.getMessage(), 0, null);
		}

		final AiProtocol protocol = AiProtocol.forType(config.type());
		// Also validates the base URL. It throws for an empty or malformed URL, a scheme other
		// than http(s), or a missing host.
		final URI endpoint = protocol.endpointUri(config.baseUrl());
		// Plain HTTP to a non-loopback host: refused for the commercial providers, warned about otherwise.
		if (!"https".equalsIgnoreCase(endpoint.getScheme()) && !isLoopbackHost(endpoint.getHost())) {
			switch (config.type() == null ? AiProvider.Type.CUSTOM : config.type()) {
				case OPENAI, ANTHROPIC -> throw new AiRequestException("The URL for " + config.type() + " must use "
						+ "https:// - an API key must not travel unencrypted. Correct the base URL under "
						+ "Tools > Settings... > AI Assistant.", 0, null);
				case AZURE_OPENAI, CUSTOM -> log.warn("The AI endpoint {} is plain HTTP - the API key travels "
						+ "unencrypted. Use https:// unless the endpoint is on this machine.", hostLabel(endpoint));
			}
		}
		final String model = config.model();
		// Checked before the key is read, so a missing model is reported even when the key is also
		// missing.
		if (model.isEmpty()) {
			throw new AiRequestException("No model is configured for this AI provider. Enter a model name "
					+ "under Tools > Settings... > AI Assistant.", 0, null);
		}
		// From here on, every failure passes the key to newFailure so it is scrubbed from the
		// message.
		final String apiKey = readApiKey(config);
		final String body;
		try {
			body = protocol.buildRequestBody(model, request);
		} catch (IOException ex) {
			throw newFailure("The request for " + protocol.displayName() + " could not be built.", 0, apiKey, null);
		}

		// Proxy authentication, if available.
		final ProxyAuthenticator proxyAuthenticator = ProxyAuthenticator.createWithoutProvider();
		// With Redirect.NEVER a 3xx answer is not followed. It reaches the status check and is
		// reported as an HTTP error.
		final HttpClient.Builder clientBuilder = HttpClient.newBuilder()
				.connectTimeout(connectTimeout)
				.followRedirects(HttpClient.Redirect.NEVER)
				.proxy(ProxySelector.getDefault());
		// Either the factory or its authenticator may be null. In both cases no proxy credentials
		// are set.
		final Authenticator authenticator = proxyAuthenticator == null ? null : proxyAuthenticator.getAuthenticator();
		if (authenticator != null) {
			clientBuilder.authenticator(authenticator);
		}
		// A new client for every call, shut down in the finally block below.
		final HttpClient httpClient = clientBuilder.build();

		final HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint)
				.timeout(requestTimeout)
				.header("content-type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		// The key header is written only for a non-empty key, so an optional empty key sends no
		// auth header.
		protocol.applyAuth(builder, apiKey);
		final HttpRequest httpRequest = builder.build();

		try {
			final HttpResponse<InputStream> response = send(httpClient, httpRequest, protocol, endpoint,
					apiKey);
			final int status = response.statusCode();
			final String responseText;
			// The body is read before the status check so that error bodies can supply the
			// provider message. readNBytes stops at 2 MiB (2097152 = 2 × 1024 × 1024); a longer
			// body is cut off, not rejected.
			try (InputStream body2 = response.body()) {
				// The answer is read up to 2 MiB.
				responseText = new String(body2.readNBytes(2097152), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw newFailure("The answer from " + hostLabel(endpoint) + " could not be read completely.",
						status, apiKey, e);
			}
			// Only 200 counts as success. Every other status, including other 2xx and 3xx, becomes
			// an error that carries that status.
			if (status != HttpURLConnection.HTTP_OK) {
				throw newFailure(describeHttpError(protocol, status, endpoint, responseText), status, apiKey, null);
			}
			final JsonNode payload = parseAnswer(responseText, status, endpoint, apiKey);
			final AiResponse answer = protocol.parseResponse(payload);
			log.debug("AI answer from {} ({}): {} chars, {} in / {} out tokens, stop reason '{}'",
					hostLabel(endpoint), protocol.displayName(), answer.text().length(),
					answer.inputTokens(), answer.outputTokens(), answer.stopReason());
			return answer;
		} finally {
			// Runs on every exit path, including failures and interruption.
			httpClient.shutdownNow();
		}
	}

	/**
	 * Sends the request and maps transport failures to secret-free {@link AiRequestException}s.
	 * An {@link InterruptedException} is re-thrown unchanged.
	 */
	private HttpResponse<InputStream> send(HttpClient client, HttpRequest httpRequest, AiProtocol protocol,
			URI endpoint, String apiKey) throws AiRequestException, InterruptedException {
		// HttpTimeoutException and the connect failures are IOExceptions, so they must be caught
		// before the generic IOException branch.
		try {
			return client.send(httpRequest, HttpResponse.BodyHandlers.ofInputStream());
		} catch (HttpTimeoutException e) {
			throw newFailure("The AI provider at " + hostLabel(endpoint) + " did not answer within "
					+ requestTimeout.toSeconds() + " seconds.", 0, apiKey, e);
		} catch (ConnectException | UnknownHostException | NoRouteToHostException e) {
			throw newFailure("Could not reach the AI provider at " + hostLabel(endpoint) + ". Check the "
					+ "endpoint URL and, if you are behind a company proxy, the proxy settings under "
					+ "Tools > Settings... > Network.", 0, apiKey, e);
		} catch (InterruptedException e) {
			log.debug("The AI request to {} was canceled", hostLabel(endpoint));
			// Rethrown unwrapped so the caller can tell a cancellation from a failure.
			throw e;
		} catch (IOException e) {
			// The exception message if present, otherwise the exception type.
			final String detail = e.getMessage();
			// Example: an exception without a message gives "... failed: IOException".
			throw newFailure("The request to " + protocol.displayName() + " at " + hostLabel(endpoint)
					+ " failed: " + (detail == null || detail.isBlank() ? e.getClass().getSimpleName() : detail.strip()),
					0, apiKey, e);
		}
	}

	/**
	 * Parses the raw response text into a tree. A non-JSON body means the configured URL is not an AI
	 * endpoint.
	 */
	private JsonNode parseAnswer(String responseText, int status, URI endpoint, String apiKey)
			throws AiRequestException {
		try {
			final JsonNode payload = JsonHelper.parseJson(responseText);
			// An empty body is reported as empty rather than as invalid JSON.
			if (payload == null || payload.isMissingNode()) {
				throw newFailure("The AI provider at " + hostLabel(endpoint) + " sent an empty answer.",
						status, apiKey, null);
			}
			return payload;
		} catch (IOException ex) {
			// The status is kept, so a 200 with unusable content keeps status 200.
			throw newFailure("The answer from " + hostLabel(endpoint) + " is not valid JSON - the endpoint URL"
					+ " probably does not point at an AI provider.", status, apiKey, null);
		}
	}

	/**
	 * Composes an HTTP status error: the status code, a hint for the frequent cases, and the provider
	 * message extracted via {@link AiProtocol#errorMessage} - capped at 500 characters.
	 */
	private static String describeHttpError(AiProtocol protocol, int status, URI endpoint, String responseText) {
		String detail;
		try {
			// RuntimeExceptions are caught too, so a body of unexpected shape never hides the
			// status and hint.
			detail = protocol.errorMessage(JsonHelper.parseJson(responseText));
		} catch (IOException | RuntimeException ignored) {
			// Not a JSON error document - only the status code and the hint are shown.
			detail = "";
		}
		// Example: 620 characters become the first 500 plus "...", 503 characters in all.
		if (detail.length() > 500) {
			detail = detail.substring(0, 500) + "...";
		}
		final StringBuilder sb = new StringBuilder(160);
		sb.append("The AI provider at ").append(hostLabel(endpoint)).append(" answered with HTTP ").append(status);
		// 529 and 429 have no HttpURLConnection constant and are written as literals.
		final String hint = switch (status) {
			case HttpURLConnection.HTTP_UNAUTHORIZED -> "the API key was rejected. Set it again under "
					+ "Tools > Settings... > AI Assistant";
			case HttpURLConnection.HTTP_FORBIDDEN -> "the API key is "
					+ "not allowed to use this model";
			case HttpURLConnection.HTTP_NOT_FOUND -> "neither the endpoint URL nor the model name was found";
			case HttpURLConnection.HTTP_PROXY_AUTH -> "the HTTP proxy requires authentication. Store the "
					+ "proxy user name and password under Tools > Settings... > Network";
			case HttpURLConnection.HTTP_ENTITY_TOO_LARGE -> "the request was too large. Lower the context "
					+ "token cap under Tools > Settings... > AI Assistant";
			case HttpURLConnection.HTTP_INTERNAL_ERROR, HttpURLConnection.HTTP_BAD_GATEWAY,
					HttpURLConnection.HTTP_UNAVAILABLE, 529 -> "the provider is currently unavailable";
			case 429 /* Too Many Requests */ -> "the rate limit of "
					+ "your account was reached. Try again in a moment";
			default -> "";
		};
		if (!hint.isEmpty()) {
			sb.append(" - ").append(hint);
		}
		// The result has the form "... answered with HTTP 429 - the rate limit ... moment.
		// <provider message>". Without a hint, the period follows the status directly.
		sb.append('.');
		if (!detail.isEmpty()) {
			sb.append(' ').append(detail);
		}
		return sb.toString();
	}

	/**
	 * Builds the failure exception: the message is scrubbed of the key ({@link Redact#withoutSecret})
	 * and of other secrets ({@link Redact#scrub}), then logged at WARN.
	 */
	private static AiRequestException newFailure(String userMessage, int httpStatus, String apiKey, Throwable cause) {
		// The exact key is removed before the general scrub. The same scrubbed text is both logged
		// and returned.
		final String safe = Redact.scrub(Redact.withoutSecret(userMessage, apiKey));
		log.warn("AI request failed: {}", safe);
		return new AiRequestException(safe, httpStatus, cause);
	}

	/**
	 * Reads and strips the API key. Empty is allowed only if {@link AiEndpoint#isKeyOptional()}.
	 * An unreadable secret is mapped to an {@link AiRequestException}.
	 */
	private String readApiKey(AiEndpoint config) throws AiRequestException {
		final String key;
		try {
			key = config.apiKey().get();
		} catch (PasswordUnreadableException e) {
			// No key is passed, because the secret could not be read.
			throw newFailure(e.getMessage(), 0, null, null);
		}
		// A null key counts as empty. Stripping means a pasted key with a trailing newline still
		// works.
		final String trimmed = key == null ? "" : key.strip();
		// An empty key is accepted only where the key is optional. applyAuth then writes no key
		// header.
		if (trimmed.isEmpty() && !config.isKeyOptional()) {
			throw newFailure("No API key is stored for this AI provider. Set it under "
					+ "Tools > Settings... > AI Assistant.", 0, null, null);
		}
		return trimmed;
	}

	/**
	 * Plain-HTTP targets on the loopback interface are accepted without an encrypted channel.
	 */
	private static boolean isLoopbackHost(String host) {
		if (host == null) {
			return false;
		}
		// Literal matches only. URI.getHost returns IPv6 literals in brackets, hence both ::1
		// forms.
		final String lower = host.toLowerCase(Locale.ROOT);
		return "localhost".equals(lower) || "127.0.0.1".equals(lower) || "::1".equals(lower)
				|| "[::1]".equals(lower);
	}

	/** @return host and, if set, port of the endpoint for messages. */
	private static String hostLabel(URI endpoint) {
		if (endpoint == null || endpoint.getHost() == null) {
			return "the configured endpoint";
		}
		return endpoint.getPort() < 0 ? endpoint.getHost() : endpoint.getHost() + ":" + endpoint.getPort();
	}
}
