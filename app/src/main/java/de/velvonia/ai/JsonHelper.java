package de.velvonia.ai;

import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

/**
 * Small shared JSON helper for the AI provider protocols.
 *
 * <p>Requests are composed as an {@link ObjectNode} tree.</p>
 *
 * <p>{@link StreamReadFeature#INCLUDE_SOURCE_IN_LOCATION} is disabled so parser errors do not quote
 * fragments of the response.</p>
 */
final class JsonHelper {

	/** Thread-safe after construction (no further mutations). Wiederverwendung spart JsonMapper-Builds. */
	private static final ObjectMapper MAPPER = JsonMapper.builder()
			.disable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
			.build();

	/** @return A fresh, empty JSON object for composing an AI request. */
	static ObjectNode newObjectNode() {
		return MAPPER.createObjectNode();
	}

	/** @return The compact JSON serialization of the given node. */
	static String toJson(ObjectNode node) throws IOException {
		return MAPPER.writeValueAsString(node);
	}

	/**
	 * Parses a JSON document.
	 *
	 * @throws IOException The document is not valid JSON.
	 */
	static JsonNode parseJson(String json) throws IOException {
		return MAPPER.readTree(json);
	}

	/** @return The stripped text of a string-valued field, or "" if absent or not a string. */
	static String textOf(JsonNode node, String fieldName) {
		// A null node gives "", so callers may pass nodes without checking them first.
		if (node == null) {
			return "";
		}
		final JsonNode field = node.path(fieldName);
		// Only textual nodes count: a number or object field gives "", not its text form.
		return field.isTextual() ? field.asText().strip() : "";
	}

	/** @return The int value of a numeric field, or -1 if absent or not a number. */
	static int intOf(JsonNode node, String fieldName) {
		if (node == null) {
			return -1;
		}
		final JsonNode field = node.path(fieldName);
		// Only numeric nodes count. Example: {"input_tokens":"12"} gives -1, because the value is
		// a string. -1 is what AiResponse receives for an unknown token count.
		return field.isNumber() ? field.asInt() : -1;
	}
}
