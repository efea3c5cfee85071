package de.velvonia.ai;

/**
 * A provider-neutral completion request: the optional system prompt, the user prompt and the answer's token limit.
 */
public record AiRequest(String systemPrompt, String userPrompt, int maxTokens) {

	public boolean hasSystemPrompt() {
		return systemPrompt != null && !systemPrompt.isBlank();
	}
}
