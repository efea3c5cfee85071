package de.melbedor.cachemonitor.config;

/**
 * Ein Import oder Export der Serverdefinition konnte nicht durchgefuehrt werden - der Text war nicht lesbar, hatte den falschen Typ, oder
 * enthielt etwas, das beim Einlesen ausgefuehrt werden koennte.
 * <p>
 * Die Nachrichtentexte sind fuer den Benutzer bestimmt und sollten entsprechend verstaendlich formuliert sein.
 */
public class ServerTransferException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerTransferException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying cause, for example the parser's IOException, while the message stays
	 * meant for the user.
	 */
	public ServerTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
