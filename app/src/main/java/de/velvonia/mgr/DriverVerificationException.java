/*
 * IOException subtype thrown when a driver download fails its size or checksum checks.
 */
package de.velvonia.mgr;

import java.io.IOException;

public final class DriverVerificationException extends IOException {

	private static final long serialVersionUID = 1L;

	DriverVerificationException(String message) {
		super(message);
	}
}
