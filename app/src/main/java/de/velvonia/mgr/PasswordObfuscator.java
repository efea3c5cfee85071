package de.velvonia.mgr;

/**
 * Das verschleierte Altformat {@code obfuscated-v1}. Sein Verfahren ist in diesem Back End nicht enthalten: ein
 * solcher Wert gilt als nicht lesbar, {@link PasswordVault} meldet ihn als {@link PasswordUnreadableException}, und
 * der Nutzer wird erneut nach dem Passwort gefragt.
 */
final class PasswordObfuscator {

	private PasswordObfuscator() {
	}

	static String decode(String stored) {
		throw new UnsupportedOperationException("Das Verfahren obfuscated-v1 ist nicht verfuegbar.");
	}
}
