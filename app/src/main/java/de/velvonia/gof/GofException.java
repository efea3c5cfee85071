package de.velvonia.gof;

import java.io.IOException;

/**
 * A diagnosable format exception for backup files (GOF): offset, rule and description.
 */
public final class GofException extends IOException {

	private static final long serialVersionUID = 1L;

	private final long offset;
	private final String rule;

	/**
	 * @param offset file offset of the error (0-based byte offset from the file start)
	 * @param rule   identifier of the violated rule (e.g. {@code "S5.node.order"})
	 * @param message human-readable description
	 * @param context bytes (may be {@code null}/empty) around the error position
	 */
	public GofException(long offset, String rule, String message, byte[] context) {
		// The message is built once here and combines the offset, the rule, the text and a hex
		// dump.
		super(formatMessage(offset, rule, message, context));
		this.offset = offset;
		this.rule = rule;
	}

	/**
	 * @param offset file offset of the error (0-based byte offset from the file start)
	 * @param rule   identifier of the violated rule (e.g. {@code "S5.node.order"})
	 * @param message human-readable description
	 */
	public GofException(long offset, String rule, String message) {
		this(offset, rule, message, null);
	}

	/** @return the file offset of the error */
	public final long getOffset() { return offset; }

	/** @return the identifier of the violated rule */
	public final String getRule() { return rule; }

	/**
	 * Example: "offset 0x1f (31): rule 'S5.node.order': keys are not strictly ascending | bytes:
	 * 0a ff".
	 */
	private static String formatMessage(long offset, String rule, String message, byte[] context) {
		StringBuilder sb = new StringBuilder(96);
		sb.append("offset 0x").append(Long.toHexString(offset)).append(" (").append(offset).append(')');
		sb.append(": rule '").append(rule).append('\'');
		if (message != null && !message.isEmpty()) {
			sb.append(": ").append(message);
		}
		if (context != null && context.length > 0) {
			sb.append(" | bytes:");
			// At most 32 context bytes are shown; " ..." marks that more were given.
			int n = Math.min(context.length, 32);
			for (int i = 0; i < n; i++) {
				sb.append(' ');
				int b = context[i] & 0xFF;
				// Each byte is padded to two hex digits, so 0x0A shows as "0a".
				if (b < 0x10) sb.append('0');
				sb.append(Integer.toHexString(b));
			}
			if (context.length > n) sb.append(" ...");
		}
		return sb.toString();
	}
}
