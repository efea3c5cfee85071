/*
 * Checks the AI layer with no network traffic: the request body each provider type builds, how
 * each type's answer is parsed into an AiResponse, and the edition gates that refuse the free
 * tier.
 */
package de.velvonia.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melbedor.cachemonitor.config.AiProvider;
import de.velvonia.gof.GlobalBrowserGate;
import de.velvonia.mgr.querycloud.Edition;

import org.junit.jupiter.api.Test;

/** The AI request bodies and answers of both wire formats, and the licence gates per tier. */
class AiTest {

	/**
	 * Every test builds its endpoint here, all with model m1 and a base URL on localhost port 1.
	 */
	static AiEndpoint endpoint(AiProvider.Type type) {
		return new AiEndpoint(type, "https://localhost:1/v1", "m1", () -> "key");
	}

	@Test
	void requestBodiesFollowEachProtocol() {
		AiRequest request = new AiRequest("be brief", "explain SELECT 1", 64);
		// OPENAI sends the system prompt as the first messages entry, while ANTHROPIC below moves
		// it to a top-level system field.
		assertEquals("{\"model\":\"m1\",\"max_tokens\":64,\"messages\":[{\"role\":\"system\",\"content\":\"be brief\"},"
				+ "{\"role\":\"user\",\"content\":\"explain SELECT 1\"}]}", AiTextCompleter.complete(endpoint(AiProvider.Type.OPENAI), request));
		assertEquals("{\"model\":\"m1\",\"max_tokens\":64,\"system\":\"be brief\",\"messages\":[{\"role\":\"user\",\"content\":\"explain SELECT 1\"}]}",
				AiTextCompleter.complete(endpoint(AiProvider.Type.ANTHROPIC), request));
		// A blank system prompt drops the system field from the ANTHROPIC body.
		assertFalse(AiTextCompleter.complete(endpoint(AiProvider.Type.ANTHROPIC), new AiRequest(" ", "u", 8)).contains("system"));
	}

	@Test
	void answersOfBothProtocolsAreParsed() throws Exception {
		AiResponse openAi = AiProtocol.forType(AiProvider.Type.OPENAI).parseResponse(JsonHelper.parseJson(
				"{\"model\":\"gpt\",\"choices\":[{\"message\":{\"content\":\"SELECT 1\"},\"finish_reason\":\"stop\"}],"
						+ "\"usage\":{\"prompt_tokens\":7,\"completion_tokens\":3}}"));
		// Token counts are read from usage.prompt_tokens and usage.completion_tokens.
		assertEquals(new AiResponse("SELECT 1", "gpt", 7, 3, "stop"), openAi);
		AiResponse anthropic = AiProtocol.forType(AiProvider.Type.ANTHROPIC).parseResponse(JsonHelper.parseJson(
				"{\"model\":\"c\",\"content\":[{\"type\":\"text\",\"text\":\"Hel\"},{\"type\":\"tool_use\"},{\"type\":\"text\",\"text\":\"lo\"}],"
						+ "\"stop_reason\":\"end_turn\"}"));
		// Only text blocks are joined, so Hel and lo give Hello across the tool_use block; without
		// a usage object both token counts are -1.
		assertEquals(new AiResponse("Hello", "c", -1, -1, "end_turn"), anthropic);
	}

	@Test
	void gatesRefuseTheFreeTierBeforeAnyNetworkUse() {
		assertFalse(LicenseGuard.isLicensed(null));
		assertTrue(LicenseGuard.isLicensed(Edition.NAMED_USER));
		assertFalse(GlobalBrowserGate.isAllowed(Edition.FREE));
		assertTrue(GlobalBrowserGate.isAllowed(Edition.ENTERPRISE));
		// With the FREE edition supplier, complete throws AiRequestException, and its message
		// names the free tier.
		AiRequestException refused = assertThrows(AiRequestException.class,
				() -> new AiClient().complete(endpoint(AiProvider.Type.OPENAI), new AiRequest(null, "u", 8), () -> Edition.FREE));
		assertTrue(refused.getMessage().contains("not available in the free"), refused.getMessage());
	}
}
