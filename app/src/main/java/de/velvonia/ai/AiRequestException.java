package de.velvonia.ai;

import java.net.HttpURLConnection;

/**
 * The AI request could not be completed - not licensed, endpoint unreachable, timeout, HTTP error
 * status, or an answer that cannot be parsed as an AI response.
 *
 * <p>{@link #getMessage()} is meant to be shown to the user.</p>
 */
public final class AiRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * 0 means no HTTP answer, for example a local check, a timeout or an unreachable host. 200
	 * means the status was fine but the body was unusable. Any other value is the HTTP status.
	 */
	private final int statusCode;

	AiRequestException(String message, int statusCode, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	/**
	 * @return {@code true} if there was no HTTP answer (status 0) or the endpoint answered with
	 *         401, 403 or 404.
	 */
	public boolean isRetryable() {
		return statusCode == 0
				|| statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
				|| statusCode == HttpURLConnection.HTTP_FORBIDDEN
				|| statusCode == HttpURLConnection.HTTP_NOT_FOUND;
	}
}
