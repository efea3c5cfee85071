package de.velvonia.ai;

import lombok.SneakyThrows;

/**
 * Builds the request body of a completion call without sending it.
 *
 * <p>Pure and synchronous: no network, no secret reading.</p>
 */
public final class AiTextCompleter {

	/**
	 * Builds the request body of one non-streaming completion call.
	 *
	 * @param config The endpoint configuration of the call - never null.
	 * @param request The request part of the call - never null.
	 * @return The JSON request body of the configured {@link AiProtocol} (never null).
	 */
	@SneakyThrows
	public static String complete(AiEndpoint config, AiRequest request) {
		if (config == null || request == null) {
			throw new IllegalArgumentException("endpoint und request sind Pflicht.");
		}
		final AiProtocol protocol = AiProtocol.forType(config.type());
		return protocol.buildRequestBody(config.model(), request);
	}
}
