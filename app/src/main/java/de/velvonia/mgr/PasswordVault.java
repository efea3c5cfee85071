package de.velvonia.mgr;

import com.sun.jna.platform.win32.Crypt32Util;

import de.velvonia.log.Log;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/**
 * Passwort-Vault fuer gespeicherte Verbindungspasswoerter.
 *
 * <p>Neue Passwoerter werden unter Windows mit DPAPI und einer fixen Entropie geschuetzt und
 * Base64-kodiert abgelegt. Das gespeicherte Verfahrenskuerzel entscheidet ueber die
 * Dekodierroutine; ohne Kuerzel gilt der Wert als Klartext.</p>
 *
 * <p>Das verschleierte Altformat ({@value #SCHEME_OBFUSCATED}) wird weiterhin gelesen. Kann ein
 * Wert nicht gelesen werden, wird {@link PasswordUnreadableException} geworfen.</p>
 *
 * <p>Auf anderen Plattformen als Windows ist {@link #isAvailable()} {@code false}; dort werden
 * keine neuen Passwoerter gespeichert.</p>
 */
public final class PasswordVault {

	private static final Log LOG = Log.get(PasswordVault.class);

	/** Klartext; gilt auch, wenn kein Verfahren angegeben ist. */
	public static final String SCHEME_PLAIN = "plain";
	/** Verschleiertes Altformat ({@link PasswordObfuscator}) - wird nur noch gelesen. */
	public static final String SCHEME_OBFUSCATED = "obfuscated-v1";
	/** Windows DPAPI mit fixer Entropie - Verfahren fuer neu geschuetzte Passwoerter. */
	public static final String SCHEME_DPAPI = "dpapi-v1";

	/** Zusaetzliche Entropie, die bei jedem DPAPI-Aufruf mitgegeben wird. */
	private static final byte[] ENTROPY = "SQLDataLens.PasswordVault.v1".getBytes(StandardCharsets.UTF_8);

	/** Ergebnis des DPAPI-Testlaufs; {@code null}, bis {@link #isAvailable()} gefragt wurde. */
	private static volatile Boolean available;

	private PasswordVault() {
	}

	/**
	 * Steht Windows DPAPI zur Verfuegung? Das Ergebnis wird nach dem ersten Testlauf
	 * zwischengespeichert.
	 */
	public static boolean isAvailable() {
		// The volatile field is read once into a local, so the check and the return use the same
		// value. Two concurrent first calls may both run probe(); the last write is the one that
		// stays.
		Boolean result = available;
		if (result == null) {
			available = result = probe();
		}
		return result;
	}

	/**
	 * Prueft, ob das System Windows ist, und schuetzt testweise ein einzelnes Byte mit DPAPI.
	 */
	private static boolean probe() {
		// The empty default keeps toLowerCase from failing when the property is unset. Locale.ROOT
		// keeps the prefix check independent of the default locale.
		boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
		if (!windows) {
			LOG.info("Passwortschutz ueber Windows DPAPI steht auf dieser Plattform nicht zur Verfuegung (os.name={})"
					+ " - gespeicherte Passwoerter im Altformat bleiben lesbar, neue werden nicht gespeichert (Issue #91).",
					System.getProperty("os.name"));
			return false;
		}
		try {
			// Flag 1 = CRYPTPROTECT_UI_FORBIDDEN
			Crypt32Util.cryptProtectData(new byte[] { 0 }, ENTROPY, 1, null, null);
			return true;
		} catch (Throwable t) {
			LOG.error("Windows DPAPI ist nicht ansprechbar - gespeicherte Passwoerter koennen auf diesem System"
					+ " nicht geschuetzt werden (Issue #91). Bestehende Passwoerter im Altformat bleiben lesbar;"
					+ " neue werden nicht gespeichert.", t);
			return false;
		}
	}

	/**
	 * Klartext -> Base64-kodierter DPAPI-Wert; {@code null} bei {@code null} oder leerem Klartext.
	 *
	 * @throws IllegalStateException wenn DPAPI nicht bereitsteht - ein Passwort wird dann
	 *         nicht gespeichert, statt es ungeschuetzt abzulegen.
	 */
	public static String seal(String plain) {
		// Null and empty input both yield null, so an empty password never reaches DPAPI and is
		// never stored as ciphertext.
		if (plain == null || plain.isEmpty()) {
			return null;
		}
		// This throws instead of falling back, so a password is never stored unprotected.
		if (!isAvailable()) {
			throw new IllegalStateException("Auf diesem System steht kein Passwortschutz zur Verfuegung"
					+ " (Windows DPAPI nicht ansprechbar) - es wird bewusst kein Passwort gespeichert.");
		}
		// The UTF-8 encoding, ENTROPY and flag 1 must match the cryptUnprotectData call in
		// unprotect(); otherwise stored values can no longer be decrypted.
		byte[] cipher = Crypt32Util.cryptProtectData(plain.getBytes(StandardCharsets.UTF_8),
				ENTROPY, 1, null, null);
		return Base64.getEncoder().encodeToString(cipher);
	}

	/**
	 * Gespeicherter Wert -> Klartext, je nach Verfahrenskuerzel.
	 *
	 * @throws PasswordUnreadableException wenn der Wert nicht dekodiert oder entschluesselt werden
	 *         kann oder das Verfahren unbekannt ist.
	 */
	public static String open(String stored, String scheme) {
		// Null and empty values pass through whatever the scheme is. An empty DPAPI value
		// therefore returns "" without touching DPAPI.
		if (stored == null || stored.isEmpty()) {
			return stored;
		}
		// A missing or empty scheme means plain text, so values stored without a scheme stay
		// readable.
		String kc = (scheme == null || scheme.isEmpty()) ? SCHEME_PLAIN : scheme;
		switch (kc) {
			case SCHEME_PLAIN:
				return stored;
			case SCHEME_OBFUSCATED:
				try {
					return PasswordObfuscator.decode(stored);
				} catch (RuntimeException e) {
					// Any runtime failure of the legacy decoder becomes
					// PasswordUnreadableException, so callers handle a single exception type.
					throw new PasswordUnreadableException(null,
							"Das gespeicherte Passwort im Altformat (" + SCHEME_OBFUSCATED
							+ ") konnte nicht dekodiert werden.", e);
				}
			case SCHEME_DPAPI:
				return unprotect(stored);
			default:
				// An unknown scheme is rejected instead of being treated as plain text, so the
				// stored bytes are never used as a password.
				throw new PasswordUnreadableException(null, "Das gespeicherte Passwort verwendet das unbekannte"
						+ " Verfahren '" + kc + "' - vermutlich wurde es von einer neueren Version von SQL Data Lens"
						+ " gespeichert.");
		}
	}

	/**
	 * Hinweistext fuer die Eingabeaufforderung des Passworts.
	 *
	 * @param connectionName angezeigter Name der Verbindung; leer oder {@code null} ergibt einen
	 *        allgemeinen Namen
	 * @param hasStoredPassword ein gespeichertes Passwort liegt vor, konnte aber nicht entschluesselt werden
	 * @param neverStore die Verbindung speichert ihr Passwort nie
	 */
	public static String promptExplanation(String connectionName, boolean hasStoredPassword, boolean neverStore) {
		// isBlank, so a name made only of whitespace also gets the general name.
		String shown = (connectionName == null || connectionName.isBlank()) ? "this connection" : connectionName;
		if (neverStore) {
			return "<html><b>" + escape(shown)
					+ "</b> is set to never save its password.<br>Enter it to connect - it is kept for this session only and is never written to disk. You can change this in the connection properties, tab <b>Password</b>.</html>";
		}
		if (!hasStoredPassword) {
			return "<html>No password is stored for <b>" + escape(shown)
					+ "</b>.<br>Enter it to connect - it will then be protected for this computer and Windows account.</html>";
		}
		return "<html>The stored password for <b>" + escape(shown)
				+ "</b> cannot be decrypted on this computer or Windows account.<br>Stored passwords are protected with Windows DPAPI and are therefore bound to the machine and the Windows account that saved them. This is expected after moving the configuration to another computer, after restoring a user profile, or after an administrator reset the Windows account password.<br>Please enter the password again - it will be re-protected for this computer.</html>";
	}

	private static String escape(String text) {
		// "&" must be replaced first; otherwise the "&" inside "&lt;" would be escaped again,
		// turning "<" into "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String unprotect(String stored) {
		// This is checked before Base64 decoding, so a DPAPI value on a system without DPAPI
		// reports the missing DPAPI rather than a decoding error.
		if (!isAvailable()) {
			throw new PasswordUnreadableException(null, "Das gespeicherte Passwort ist mit Windows DPAPI geschuetzt,"
					+ " das auf diesem System nicht zur Verfuegung steht.");
		}
		byte[] cipher;
		try {
			cipher = Base64.getDecoder().decode(stored);
		} catch (IllegalArgumentException e) {
			throw new PasswordUnreadableException(null, "Der gespeicherte Passwortwert ist kein gueltiges Base64 -"
					+ " die Konfigurationsdatei ist an dieser Stelle beschaedigt.", e);
		}
		try {
			// Ciphertext written on another machine or Windows account, or with different entropy,
			// fails here with a runtime exception.
			byte[] plain = Crypt32Util.cryptUnprotectData(cipher, ENTROPY, 1, null);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			throw new PasswordUnreadableException(null, "Das gespeicherte Passwort kann auf diesem Rechner bzw."
					+ " unter diesem Windows-Benutzerkonto nicht entschluesselt werden.", e);
		}
	}
}
