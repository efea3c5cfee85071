package de.velvonia.ai;

import com.fasterxml.jackson.databind.JsonNode;

import de.melbedor.cachemonitor.config.AiProvider;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;

/**
 * Internal abstraction of the wire formats the AI Assistant speaks.
 *
 * <p>Everything provider-specific lives behind this interface: the JSON request body, the endpoint
 * URI, the auth headers and the answer extraction for the two protocol families:</p>
 * <ul>
 *   <li>the OpenAI-compatible <b>Chat Completions</b> protocol, used for every provider type that is
 *       not Anthropic,</li>
 *   <li>the native <b>Anthropic Messages API</b>.</li>
 * </ul>
 *
 * <p>Azure OpenAI uses the Chat Completions payload with the {@code api-key} header instead of
 * {@code Authorization: Bearer}.</p>
 *
 * <p>Implementations are stateless and perform no network I/O; {@code AiClient} owns the HTTP
 * exchange.</p>
 */
interface AiProtocol {

	/**
	 * Resolves the concrete protocol adapter for a provider type.
	 *
	 * @param type The provider type as configured by the user - null is treated as
	 *        {@link AiProvider.Type#CUSTOM}.
	 * @return The protocol adapter for the given type - never null.
	 */
	static AiProtocol forType(AiProvider.Type type) {
		// Only ANTHROPIC selects the Messages adapter. Every other type, including null, gets the
		// Chat Completions adapter, which maps null to CUSTOM. A fresh adapter is created per
		// call. AiClient calls endpointUri, buildRequestBody and applyAuth before sending. It then
		// calls parseResponse only for status 200 and errorMessage only for other statuses.
		return type == AiProvider.Type.ANTHROPIC ? new AnthropicProtocol() : new OpenAiProtocol(type);
	}

	/**
	 * @return A short human-readable name of the wire format (e.g. "Anthropic Messages API"),
	 *         used in user-facing error messages.
	 */
	String displayName();

	/**
	 * Resolves the concrete request URI for this protocol from the configured base URL.
	 *
	 * @param baseUrl The configured endpoint URL, such as {@code https://api.openai.com/v1}.
	 * @return The absolute request URI.
	 * @throws de.velvonia.ai.AiRequestException The base URL is empty, is not a valid URL,
	 *         uses a scheme other than https/http, or has no host.
	 */
	URI endpointUri(String baseUrl) throws AiRequestException;

	/**
	 * Adds the protocol-specific authentication headers.
	 *
	 * @param httpRequest The request builder to extend.
	 * @param apiKey The API key; if null or empty, no key header is written.
	 */
	void applyAuth(HttpRequest.Builder httpRequest, String apiKey);

	/**
	 * Builds the protocol-specific JSON request body.
	 *
	 * @param model The model name as configured by the user - passed through unchanged.
	 * @param request The request part of this call - never null.
	 * @return The JSON request body (never null).
	 * @throws IOException The body could not be serialized.
	 */
	String buildRequestBody(String model, AiRequest request) throws IOException;

	/**
	 * Extracts the completion answer from a successful response (HTTP 200) body.
	 *
	 * @param root The parsed response document (never null).
	 * @return The provider-neutral answer object - never null.
	 * @throws de.velvonia.ai.AiRequestException The body is not a response of this protocol.
	 */
	AiResponse parseResponse(JsonNode root) throws AiRequestException;

	/**
	 * Extracts a human-readable error message from an HTTP error response body.
	 *
	 * @param root The parsed response document (never null, may be something else than an error object).
	 * @return The provider error message, or "" if the body does not contain one.
	 */
	String errorMessage(JsonNode root);
}
