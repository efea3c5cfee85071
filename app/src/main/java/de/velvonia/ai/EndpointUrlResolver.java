package de.velvonia.ai;

import de.velvonia.log.Redact;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Shared endpoint-URL resolution of the AI protocol adapters.
 *
 * <p>A relative resource is appended to the base URL; query part and fragment of the base URL are
 * preserved at the end. Scheme https or http only, a host must be present.</p>
 */
final class EndpointUrlResolver {

	/**
	 * Resolves {@code baseUrl} + {@code relativePath} into the absolute request URI.
	 *
	 * @param baseUrl e.g. {@code https://api.openai.com/v1} (as configured by the user).
	 * @param relativePath The protocol resource, e.g. {@code /chat/completions}. Path segments already
	 *        present at the end of {@code baseUrl} are not doubled ({@code /v1} + {@code /v1/messages}
	 *        gives {@code /v1/messages}).
	 * @return The request URI.
	 * @throws AiRequestException {@code baseUrl} is empty, not a valid URL, uses a scheme other than
	 *         https/http, or has no host.
	 */
	static URI resolve(String baseUrl, String relativePath) throws AiRequestException {
		final String trimmed = baseUrl == null ? "" : baseUrl.strip();
		// The address shown in messages goes through the secret scrubber.
		final String shownUrl = Redact.scrub(trimmed);
		if (trimmed.isEmpty()) {
			throw new AiRequestException("No base URL is configured for this AI provider. Enter the endpoint "
					+ "URL under Tools > Settings... > AI Assistant.", 0, null);
		}

		// Split off query and fragment.
		final String base;
		final int firstDelimiter = trimmed.indexOf('?');
		final int firstHash = trimmed.indexOf('#');
		int cut = firstDelimiter < 0 ? firstHash : (firstHash < 0 ? firstDelimiter : Math.min(firstDelimiter, firstHash));
		if (cut < 0) {
			base = trimmed;
		} else {
			base = trimmed.substring(0, cut);
		}
		final String tail = cut < 0 ? "" : trimmed.substring(cut); // query part and fragment, verbatim

		// Drop trailing slashes of the base path.
		String path = base;
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		// Skip the longest leading part of the resource (cut at a '/') that already ends the base path.
		String resource = relativePath;
		// Tries the whole resource first, then each shorter prefix ending before a '/'. Example: a
		// base ending "/v1" with "/v1/messages" matches "/v1", leaving "/messages". With no match,
		// lastIndexOf reaches 0 at the leading '/', the loop ends, and the whole resource is
		// appended.
		for (int prefix = relativePath.length(); prefix > 0; prefix = relativePath.lastIndexOf('/', prefix - 1)) {
			if (path.endsWith(relativePath.substring(0, prefix))) {
				resource = relativePath.substring(prefix);
				break;
			}
		}
		final String candidate = path + resource + tail;

		final URI uri;
		try {
			uri = new URI(candidate);
		} catch (URISyntaxException ex) {
			throw new AiRequestException("The AI provider URL \"" + shownUrl + "\" is not a valid URL.", 0, null);
		}
		final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
		if (!"https".equals(scheme) && !"http".equals(scheme)) {
			throw new AiRequestException(
					"The AI provider URL must start with https:// or http://, but it is \"" + shownUrl + "\".", 0,
					null);
		}
		if (uri.getHost() == null) {
			throw new AiRequestException("The AI provider URL \"" + shownUrl + "\" has no host name.", 0, null);
		}
		return uri;
	}
}
