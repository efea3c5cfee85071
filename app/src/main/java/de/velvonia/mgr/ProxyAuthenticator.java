package de.velvonia.mgr;

import de.velvonia.gui.dialogs.ProxyCredentialDialog;
import de.velvonia.log.Log;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Steuert die Proxy-Authentifizierung einer HTTP-Anforderung.
 *
 * <h2>Ablauf</h2>
 *
 * <ol>
 *   <li>im Arbeitsspeicher zwischengespeicherte Credentials</li>
 *   <li>Default-Authenticator, sofern vorhanden</li>
 *   <li>Rueckfrage an den Anwender, sofern der Provider dies erlaubt</li>
 * </ol>
 *
 * <p>Nach drei Anforderungen wird aufgegeben; der Anwender wird hoechstens zweimal gefragt.
 * Die zwischengespeicherten Credentials sind statisch und gelten damit fuer alle Instanzen.
 */
public final class ProxyAuthenticator {

    static final Log log = Log.get(ProxyAuthenticator.class);

    /**
     * Schuetzt die zwischengespeicherten Credentials.
     */
    private static final ReentrantLock credentialLock = new ReentrantLock();

    /**
     * Static and shared by every instance. It is only read or written while credentialLock is
     * held.
     */
    private static String cachedUsername;

    private static char[] cachedPassword;

    /**
     * Loescht die zwischengespeicherten Credentials und ueberschreibt das Passwort mit '\0'.
     */
    public static void clearCachedCredentials() {

        credentialLock.lock();
        try {
            if (cachedPassword != null) {
                Arrays.fill(cachedPassword, '\0');
            }
            cachedUsername = null;
            cachedPassword = null;
        } finally {
            credentialLock.unlock();
        }
    }

    private final Authenticator defaultAuthenticator;

    private final ProxyCredentialProvider credentialProvider;

    private final ProxyAuthenticatorAdapter authenticatorAdapter = new ProxyAuthenticatorAdapter(this);

    /**
     * None of these per-instance fields is ever reset, so one instance handles at most three
     * requests and two prompts in its lifetime.
     */
    private int attemptCount;

    private boolean rememberedTried;

    private boolean configuredTried;

    private int promptCount;

    private boolean canceled;

    private ProxyAuthenticator(final Authenticator defaultAuthenticator,
            final ProxyCredentialProvider credentialProvider) {

        this.defaultAuthenticator = defaultAuthenticator;
        this.credentialProvider = credentialProvider;
    }

    /**
     * Erzeugt einen Authenticator, der den Anwender ueber den Dialog fragen kann.
     *
     * @param parent der Dialog, der die Anmeldedaten erfragt
     */
    public static ProxyAuthenticator create(final ProxyCredentialDialog parent) {

        // The default authenticator is captured now; a later Authenticator.setDefault does not
        // affect this instance.
        return new ProxyAuthenticator(Authenticator.getDefault(), parent);
    }

    /**
     * Erzeugt einen Authenticator ohne Benutzerprompt.
     */
    public static ProxyAuthenticator createWithoutProvider() {

        return new ProxyAuthenticator(Authenticator.getDefault(), null);
    }

    /**
     * @return der Authenticator, oder {@code null}, wenn weder ein Default-Authenticator
     *         noch ein Provider vorhanden ist
     */
    public Authenticator getAuthenticator() {

        // Null means nothing could supply credentials, so there is no point in installing an
        // authenticator.
        if (this.defaultAuthenticator == null && this.credentialProvider == null) {
            return null;
        }
        return this.authenticatorAdapter;
    }

    /**
     * @return {@code true}, wenn der Anwender die Proxy-Anmeldung abgebrochen hat
     */
    public synchronized boolean isCanceled() {

        return this.canceled;
    }

    /**
     * @return {@code true}, sobald eine Proxy-Authentifizierung angefordert wurde - also auch,
     *         wenn der Anwender abgebrochen hat
     */
    public synchronized boolean hasAttempted() {

        return this.attemptCount > 0;
    }

    /**
     * Loescht die zwischengespeicherten Credentials, sofern eine Proxy-Authentifizierung
     * angefordert wurde.
     */
    public void clearAfterAttempt() {

        if (this.hasAttempted()) {
            clearCachedCredentials();
        }
    }

    PasswordAuthentication requestCredentials(final ProxyAuthChallenge challenge) {

        final String host = challenge.getHost();
        final int port = challenge.getPort();

        final boolean retry;
        synchronized (this) {
            if (this.canceled) {
                return null;
            }
            // From the fourth request on, every call returns null without trying any source.
            if (this.attemptCount >= 3) {
                log.warn("The proxy at {}:{} rejected every set of credentials - giving up instead of asking again",
                        host, port);
                return null;
            }
            retry = this.attemptCount > 0;
            this.attemptCount++;
        }

        // eine erneute Anforderung bedeutet, dass die bisherigen Credentials abgewiesen wurden
        if (retry) {
            // This clears the static cache for all instances, not just this one.
            clearCachedCredentials();
        }

        // Each source is tried at most once per instance. A retry therefore moves on to the next
        // untried source. The loop always ends, because ASK returns whatever it gets.
        while (true) {
            final CredentialSource source;
            synchronized (this) {
                if (!this.rememberedTried) {
                    this.rememberedTried = true;
                    source = CredentialSource.REMEMBERED;
                } else if (!this.configuredTried) {
                    this.configuredTried = true;
                    source = CredentialSource.CONFIGURED;
                } else {
                    source = CredentialSource.ASK;
                }
            }

            final PasswordAuthentication credentials = switch (source) {
                case REMEMBERED -> getCachedAuthentication();
                case CONFIGURED -> this.defaultAuthenticator == null ? null :
                    // The challenge is passed to the captured authenticator explicitly as a PROXY
                    // request, whatever the current system default is.
                    Authenticator.requestPasswordAuthentication(this.defaultAuthenticator,
                            challenge.getHost(), challenge.getAddress(), challenge.getPort(), challenge.getProtocol(),
                            challenge.getPrompt(), challenge.getScheme(), challenge.getUrl(),
                            Authenticator.RequestorType.PROXY);
                case ASK -> askUser(host, port, challenge.getPrompt(), retry);
            };

            // A null from REMEMBERED or CONFIGURED falls through to the next source. A null from
            // ASK is final.
            if (credentials != null || source == CredentialSource.ASK) {
                return credentials;
            }
        }
    }

    private static PasswordAuthentication getCachedAuthentication() {

        credentialLock.lock();
        try {
            return buildCachedAuthentication();
        } finally {
            credentialLock.unlock();
        }
    }

    /**
     * Baut die Authentifizierung aus den zwischengespeicherten Credentials; der Aufrufer haelt
     * die Sperre.
     */
    private static PasswordAuthentication buildCachedAuthentication() {

        return cachedPassword == null ? null : new PasswordAuthentication(cachedUsername, cachedPassword);
    }

    private PasswordAuthentication askUser(final String host, final int port, final String realm,
            final boolean invalidPrevious) {

        // The prompt limit is checked here without credentialLock and checked again under it
        // below. Another thread may have prompted while this one waited.
        if (this.credentialProvider == null || !this.credentialProvider.allowsPrompt()) {
            return null;
        }

        synchronized (this) {
            if (this.promptCount >= 2) {
                log.warn("The proxy at {}:{} rejected the credentials that were entered - not asking a third time",
                        host, port);
                return null;
            }
        }

        log.info("The proxy at {}:{} requires authentication - asking the user", host, port);

        // credentialLock is held across the dialog, so concurrent requests wait and then reuse the
        // entered credentials instead of opening a second prompt.
        credentialLock.lock();
        try {
            synchronized (this) {
                if (this.canceled) {
                    return null;
                }
            }

            // ein anderer Aufrufer kann die Credentials waehrend des Wartens auf die Sperre gesetzt haben
            final PasswordAuthentication reusedAfterWait = buildCachedAuthentication();
            if (reusedAfterWait != null) {
                return reusedAfterWait;
            }

            synchronized (this) {
                if (this.promptCount >= 2) {
                    return null;
                }
                this.promptCount++;
            }

            final ProxyCredentials credentials = this.credentialProvider.provideCredentials(
                    new ProxyAuthRequest(host, port, realm, invalidPrevious));

            // A null from the provider counts as cancel. That is sticky: every later request on
            // this instance returns null at once.
            if (credentials == null) {
                synchronized (this) {
                    this.canceled = true;
                }
                log.info("The proxy sign-in was canceled - the request will fail cleanly");
                return null;
            }

            try {
                cachedUsername = credentials.getUsername();
                // This must be a clone. getPassword returns the internal buffer, which
                // clearPassword zeroes next, and without the copy the cache would hold only '\0'.
                cachedPassword = credentials.getPassword().clone();
            } finally {
                credentials.clearPassword();
            }
            return buildCachedAuthentication();
        } finally {
            credentialLock.unlock();
        }
    }
}
