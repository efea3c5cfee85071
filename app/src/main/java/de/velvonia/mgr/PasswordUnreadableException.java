package de.velvonia.mgr;

/**
 * Ein gespeichertes Passwort (oder ein gespeicherter Schluessel) laesst sich nicht lesen; der Nutzer wird erneut
 * danach gefragt.
 */
public class PasswordUnreadableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Angezeigter Name der Verbindung; {@code null}, solange er nicht bekannt ist. */
	private final String connectionName;

	public PasswordUnreadableException(String connectionName, String message) {
		this(connectionName, message, null);
	}

	public PasswordUnreadableException(String connectionName, String message, Throwable cause) {
		super(message, cause);
		this.connectionName = connectionName;
	}

	public String getConnectionName() {
		return connectionName;
	}

	/** Dieselbe Meldung, nun mit dem Namen der Verbindung. */
	public PasswordUnreadableException withConnectionName(String name) {
		return new PasswordUnreadableException(name, getMessage(), getCause());
	}
}
