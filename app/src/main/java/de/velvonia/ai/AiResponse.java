package de.velvonia.ai;

/**
 * A completion answer; token counts are {@code -1} when the provider sends none.
 */
public record AiResponse(String text, String model, int inputTokens, int outputTokens, String stopReason) {
}
