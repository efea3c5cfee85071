package de.velvonia.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpRequest;

/**
 * Adapter for the Anthropic Messages API.
 *
 * <p>Differences to the {@link OpenAiProtocol}:</p>
 * <ul>
 *   <li>the system prompt is a <b>top-level</b> field of the payload, not a message,</li>
 *   <li>the reply text is the concatenation of all content blocks with {@code type == "text"},
 *       other blocks are ignored,</li>
 *   <li>authentication goes into the {@code x-api-key} header and the {@code anthropic-version}
 *       header ({@value #API_VERSION}) is always sent.</li>
 * </ul>
 */
final class AnthropicProtocol implements AiProtocol {

	/** {@code anthropic-version} header value. */
	private static final String API_VERSION = "2023-06-01";

	@Override
	public String displayName() {
		return "Anthropic Messages API";
	}

	@Override
	public URI endpointUri(String baseUrl) throws AiRequestException {
		return EndpointUrlResolver.resolve(baseUrl, "/v1/messages");
	}

	@Override
	public void applyAuth(HttpRequest.Builder httpRequest, String apiKey) {
		// The version header is sent even when there is no key. The key header is sent only for a
		// non-empty key.
		httpRequest.header("anthropic-version", API_VERSION);
		if (apiKey != null && !apiKey.isEmpty()) {
			httpRequest.header("x-api-key", apiKey);
		}
	}

	@Override
	public String buildRequestBody(String model, AiRequest request) throws IOException {
		final ObjectNode root = JsonHelper.newObjectNode();
		root.put("model", model);
		root.put("max_tokens", request.maxTokens());
		// The system prompt is a top-level field, not a message.
		if (request.hasSystemPrompt()) {
			root.put("system", request.systemPrompt());
		}
		final ArrayNode messages = root.putArray("messages");
		// Exactly one user message; no earlier turns are sent.
		final ObjectNode user = messages.addObject();
		user.put("role", "user");
		user.put("content", request.userPrompt());
		return JsonHelper.toJson(root);
	}

	@Override
	public AiResponse parseResponse(JsonNode root) throws AiRequestException {
		final JsonNode contentBlocks = root.path("content");
		// The exception carries status 200, so the caller sees the HTTP call itself succeeded.
		if (!contentBlocks.isArray()) {
			throw new AiRequestException("The endpoint answered with HTTP 200 but not with an Anthropic "
					+ "Messages response (no \"content\" array). If this endpoint speaks the OpenAI protocol, "
					+ "change the provider type under Tools > Settings... > AI Assistant.", HttpURLConnection.HTTP_OK, null);
		}
		final StringBuilder reply = new StringBuilder(256);
		// Non-text blocks are skipped, and text blocks are joined with no separator. Example:
		// blocks "Hel" and "lo" give "Hello".
		for (JsonNode block : contentBlocks) {
			if ("text".equals(JsonHelper.textOf(block, "type"))) {
				final JsonNode text = block.path("text");
				if (text.isTextual()) {
					reply.append(text.asText());
				}
			}
		}
		final JsonNode usage = root.path("usage");
		// Missing usage fields give -1. A missing model or stop_reason gives "". An array without
		// text blocks gives an empty reply, not an error.
		return new AiResponse(reply.toString(), JsonHelper.textOf(root, "model"),
				JsonHelper.intOf(usage, "input_tokens"), JsonHelper.intOf(usage, "output_tokens"),
				JsonHelper.textOf(root, "stop_reason"));
	}

	@Override
	public String errorMessage(JsonNode root) {
		// Reads error.message.
		return JsonHelper.textOf(root.path("error"), "message");
	}
}
