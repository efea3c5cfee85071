package de.velvonia.ai;

import de.melbedor.cachemonitor.config.AiProvider;

import java.util.function.Supplier;

/**
 * Where and how a completion request is sent: provider type, base URL, model and the API key, which is read only when
 * the request is built (it may throw {@link de.velvonia.mgr.PasswordUnreadableException}).
 */
public record AiEndpoint(AiProvider.Type type, String baseUrl, String model, Supplier<String> apiKey) {

	/** The endpoint of a configured provider; its key is read from the provider when needed. */
	public static AiEndpoint of(AiProvider provider) {
		return new AiEndpoint(provider.getType(), provider.getBaseUrl(), provider.getModel(), provider::readApiKey);
	}

	/** A custom (e.g. local) server may work without a key. */
	public boolean isKeyOptional() {
		return type == AiProvider.Type.CUSTOM;
	}
}
