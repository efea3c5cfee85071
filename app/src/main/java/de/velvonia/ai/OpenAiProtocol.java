package de.velvonia.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.melbedor.cachemonitor.config.AiProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpRequest;

/**
 * Adapter for the OpenAI-compatible {@code /chat/completions} wire format, including Azure OpenAI
 * with its {@code api-key} header. Requests use an optional {@code system} message followed by a
 * {@code user} message; the answer is read from {@code choices[0].message.content}.
 */
final class OpenAiProtocol implements AiProtocol {

	/** The provider type - decides the display name and the authentication header. */
	private final AiProvider.Type providerType;

	/**
	 * Creates the adapter for the given provider type.
	 *
	 * @param providerType The provider type as configured by the user (null is treated as
	 *        {@link AiProvider.Type#CUSTOM}).
	 */
	OpenAiProtocol(AiProvider.Type providerType) {
		this.providerType = providerType == null ? AiProvider.Type.CUSTOM : providerType;
	}

	@Override
	public String displayName() {
		return providerType == AiProvider.Type.AZURE_OPENAI ? "Azure OpenAI Chat Completions"
				: "OpenAI-compatible Chat Completions";
	}

	@Override
	public URI endpointUri(String baseUrl) throws AiRequestException {
		return EndpointUrlResolver.resolve(baseUrl, "/chat/completions");
	}

	@Override
	public void applyAuth(HttpRequest.Builder httpRequest, String apiKey) {
		// A missing key means no key header.
		if (apiKey == null || apiKey.isEmpty()) {
			return;
		}
		// Azure takes the key in the api-key header. Every other type sends it as a bearer token.
		if (providerType == AiProvider.Type.AZURE_OPENAI) {
			httpRequest.header("api-key", apiKey);
		} else {
			httpRequest.header("Authorization", "Bearer " + apiKey);
		}
	}

	@Override
	public String buildRequestBody(String model, AiRequest request) throws IOException {
		final ObjectNode root = JsonHelper.newObjectNode();
		root.put("model", model);
		root.put("max_tokens", request.maxTokens());
		final ArrayNode messages = root.putArray("messages");
		// Message order is an optional system message, then exactly one user message.
		if (request.hasSystemPrompt()) {
			final ObjectNode system = messages.addObject();
			system.put("role", "system");
			system.put("content", request.systemPrompt());
		}
		final ObjectNode user = messages.addObject();
		user.put("role", "user");
		user.put("content", request.userPrompt());
		return JsonHelper.toJson(root);
	}

	@Override
	public AiResponse parseResponse(JsonNode root) throws AiRequestException {
		final JsonNode choices = root.path("choices");
		// An empty array is refused like a missing one, which also keeps get(0) from returning
		// null.
		if (!choices.isArray() || choices.isEmpty()) {
			throw new AiRequestException("The endpoint answered with HTTP 200 but not with a Chat "
					+ "Completions response (no \"choices\" array). If this endpoint speaks the Anthropic "
					+ "protocol, change the provider type under Tools > Settings... > AI Assistant.", HttpURLConnection.HTTP_OK, null);
		}
		final JsonNode first = choices.get(0);
		// path() never returns null, so a missing message or content gives a missing node and the
		// reply becomes "".
		final JsonNode content = first.path("message").path("content");
		final JsonNode usage = root.path("usage");
		// Only the first choice is read. Token counts come from prompt_tokens and
		// completion_tokens, with -1 when absent. finish_reason is read from the choice, not the
		// root.
		return new AiResponse(content.isTextual() ? content.asText() : "",
				JsonHelper.textOf(root, "model"),
				JsonHelper.intOf(usage, "prompt_tokens"), JsonHelper.intOf(usage, "completion_tokens"),
				JsonHelper.textOf(first, "finish_reason"));
	}

	@Override
	public String errorMessage(JsonNode root) {
		// Tries error.message, then a textual top-level "error", then a top-level "message".
		String message = JsonHelper.textOf(root.path("error"), "message");
		// Example: {"error":"bad key"} has no error.message, so the textual error "bad key" is
		// used.
		if (message.isEmpty()) {
			message = JsonHelper.textOf(root, "error");
		}
		if (message.isEmpty()) {
			message = JsonHelper.textOf(root, "message");
		}
		return message;
	}
}
