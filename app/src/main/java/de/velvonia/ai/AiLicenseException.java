package de.velvonia.ai;

/**
 * The AI assistant is not available in the active licence tier.
 */
public final class AiLicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * AiClient passes this message on unchanged as the user-facing AiRequestException text.
	 */
	public AiLicenseException(String message) {
		super(message);
	}
}
