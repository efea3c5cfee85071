package de.velvonia.mgr;

import de.velvonia.gui.dialog.CredentialPrompt;
import de.velvonia.log.Log;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Answers the challenge of an authenticating proxy.
 *
 * <p>
 * The proxy user name and password form ONE unit and live together in a
 * single stash shared by all instances. Once the proxy challenges again, the
 * remembered pair counts as rejected and is wiped.
 *
 * <p>
 * For each challenge the sources are tried in turn: the remembered pair, the
 * default {@link Authenticator}, and finally the user. All mutable state of an
 * instance is guarded by its monitor; the question to the user runs outside
 * it, because it blocks.
 */
public final class ProxyAuthenticator
{

    /**
     * How many proxy challenges are answered before giving up.
     */
    private static final int MAX_ATTEMPTS = 3;

    static final Log log = Log.get(ProxyAuthenticator.class);

    /**
     * Guards the stash of proxy user name and password.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /** The remembered proxy user name. */
    private static String userName;

    /**
     * The remembered proxy password. {@code null} as long as it is not known.
     * Zapped and dropped together with {@link #userName}.
     */
    private static char[] password;

    /**
     * Clears the proxy password entered in this session.
     */
    public static void clearCredentials()
    {
        lock.lock();
        try
        {
            if (password != null)
            {
                Arrays.fill(password, '\0');
            }
            // The user name travels with the password and only with it.
            userName = null;
            password = null;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Reads the remembered pair under the stash lock.
     */
    private static PasswordAuthentication currentCredentials()
    {
        lock.lock();
        try
        {
            return buildCredentials();
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Builds the pair from the stash; the caller holds the stash lock.
     */
    private static final PasswordAuthentication buildCredentials()
    {
        // User name and password are one all-or-nothing pair.
        return password == null ? null : new PasswordAuthentication(userName, password);
    }

    // State and methods of the object

    /**
     * The default {@link Authenticator}, consulted for configured credentials.
     */
    private final Authenticator authenticator;
    /** Where the credentials come from - {@code null} means: never ask. */
    private final SecretProvider source;
    private final ProxyAuthenticatorBridge authenticationHandler;
    // Guarded by this object's monitor.
    private int attemptCount;

    /** Was the remembered password already tried against this proxy. */
    private boolean rememberedTried;

    /** Were the credentials of the default authenticator already tried. */
    private boolean configuredTried;

    /** How often has the user actually been asked. */
    private int askCount;

    /** Was someone asked, canceled, and the request is to be cut off cleanly. */
    private boolean cancelled;

    private ProxyAuthenticator(Authenticator authenticator,
        SecretProvider source)
    {

        this.authenticationHandler = new ProxyAuthenticatorBridge(this);
        this.authenticator = authenticator;
        this.source = source;
    }

    /**
     * An authenticator that asks the user for a password.
     */
    public static ProxyAuthenticator create(CredentialPrompt dialog)
    {
        return new ProxyAuthenticator(Authenticator.getDefault(), dialog);
    }

    /**
     * An authenticator that does NOT ask - it answers only with passwords that
     * are already available and otherwise: no.
     */
    public static ProxyAuthenticator createWithoutPrompt()
    {
        return new ProxyAuthenticator(Authenticator.getDefault(), null);
    }

    /**
     * Which {@link Authenticator} the connection test is to be handed.
     *
     * @return {@code null} when there is neither a default authenticator nor a
     *         source to ask
     */
    public final Authenticator getAuthenticator()
    {
        // Both null means there is no default authenticator to consult and nobody to ask, so no
        // challenge could ever be answered.
        if (authenticator == null && source == null)
        {
            return null;
        }
        // Every call returns this same bridge, so all connection tests handed it share this
        // instance's attempt counters.
        return authenticationHandler;
    }

    /**
     * Has the user canceled?
     */
    public final synchronized boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Has the proxy challenged at least once.
     */
    public final synchronized boolean isRetrying()
    {
        if (attemptCount > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Drops the remembered credentials once the proxy has challenged.
     */
    public final void clearOnRetry()
    {
        // Only after a first challenge; before that the stash holds a pair that this proxy has not
        // yet turned down.
        if (isRetrying())
        {
            clearCredentials();
        }
    }


    /**
     * Answers one proxy challenge.
     */
    final PasswordAuthentication getPasswordAuthentication(ChallengeInfo challenge)
    {
        String host = challenge.host();
        int port = challenge.port();

        boolean wasRetry;
        // The limit is checked and the counter raised in one monitor block, so concurrent
        // challenges cannot both slip past it. With MAX_ATTEMPTS 3, the fourth challenge gets
        // null.
        synchronized (this)
        {
            if (cancelled)
            {
                return null;
            }
            if (attemptCount >= MAX_ATTEMPTS)
            {
                log.warn("The proxy at {}:{} rejected every set of credentials - giving up instead of asking again", host, port);
                return null;
            }
            wasRetry = attemptCount > 0;
            attemptCount++;
        }

        // This runs outside the monitor because clearCredentials takes the stash lock. askUser
        // takes the stash lock before this monitor, so taking them in the opposite order here
        // could deadlock.
        if (wasRetry)
        {
            // A repeated challenge means the remembered credentials were rejected.
            clearCredentials();
        }

        // Try the remembered pair, then the default authenticator, then the user.
        do
        {

            CredentialSource phase;
            // The flags are never reset. The first challenge may go REMEMBERED, then CONFIGURED,
            // then ASK; every later challenge on this instance goes straight to ASK.
            synchronized (this)
            {
                if (rememberedTried == false)
                {
                    phase = CredentialSource.REMEMBERED;
                    rememberedTried = true;
                } else if (configuredTried == false)
                {
                    phase = CredentialSource.CONFIGURED;
                    configuredTried = true;
                } else
                {
                    phase = CredentialSource.ASK;
                }
            }

            PasswordAuthentication credentials;
            // depending on the "phase" we load from the corresponding source
            credentials = switch (phase)
            {
                // Retry with the previously saved credentials
                case REMEMBERED -> currentCredentials();
                // With no default authenticator this phase yields null and the loop moves on to
                // the next source.
                case CONFIGURED -> authenticator == null
                    ? null
                    : Authenticator.requestPasswordAuthentication(
                        authenticator, challenge.host(), challenge.address(), challenge.port(), challenge.protocol(),
                        challenge.prompt(), challenge.scheme(), challenge.url(), Authenticator.RequestorType.PROXY);
                case ASK -> askUser(host, port, challenge.prompt(), wasRetry);
            };

            if (credentials != null)
            {
                return credentials;
            }
            // ASK is the last source, so a null from it ends the loop. Each earlier phase is
            // entered only once, so the loop always ends.
            if (phase == CredentialSource.ASK)
            {
                return null;
            }
        } while (true);
    }

    /**
     * Asks the user through the source, holding the stash lock until the
     * answer is stored.
     */
    private final PasswordAuthentication askUser(String host, int port,
        String realm, boolean retried)
    {
        SecretProvider src = source;
        if (src == null || !src.isEnabled())
        {
            return null;
        }

        // This early check keeps a third ask from queueing on the stash lock behind another
        // caller's prompt.
        synchronized (this)
        {
            if (askCount >= 2)
            {
                log.warn("The proxy at {}:{} rejected the credentials that were entered - not asking a third time", host, port);
                return null;
            }
        }

        log.info("The proxy at {}:{} requires authentication - asking the user", host, port);
        // The stash lock is held through the prompt, so concurrent challenges ask only once and
        // the others then find the stored pair. It also blocks clearCredentials for as long as the
        // prompt is open.
        lock.lock();
        try
        {
            synchronized (this)
            {
                if (cancelled)
                {
                    return null;
                }
            }

            // Another caller may have asked while we were waiting for the lock.
            PasswordAuthentication fromStash = buildCredentials();
            if (fromStash != null)
            {
                return fromStash;
            }
            // askCount is read again because another caller may have raised it while this one
            // waited for the stash lock.
            synchronized (this)
            {
                // The user is asked at most twice.
                if (askCount >= 2)
                {
                    return null;
                }
                askCount++;
            }

            final Secret entered = src.resolve(new PromptRequest(host, port, realm, retried));
            // A null answer counts as cancel for the whole instance: every later challenge on it
            // returns null at once.
            if (entered == null)
            {
                synchronized (this)
                {
                    cancelled = true;
                }
                log.info("The proxy sign-in was canceled - the request will fail cleanly");
                return null;
            }
            // The stash keeps its own cloned array. The Secret is wiped even when getName or
            // getChars throws.
            try
            {
                userName = entered.getName();
                password = entered.getChars().clone();
            }
            finally
            {
                entered.wipe();
            }
            return buildCredentials();
        }
        finally
        {
            lock.unlock();
        }

    }
}
