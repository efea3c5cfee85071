package de.velvonia.mgr;

/**
 * Der Server hat eine Verwaltungsoperation abgelehnt (z. B. fehlende Rechte).
 */
public class ManagementOperationRefusedException extends UnsupportedServerOperationException {

	public ManagementOperationRefusedException(String operation, String message) {
		super(operation, message);
	}

	public ManagementOperationRefusedException(String operation, String message, Throwable cause) {
		super(operation, message);
		initCause(cause);
	}
}
