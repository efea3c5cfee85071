package de.velvonia.mgr;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Der {@link Authenticator}, den HTTP-Clients erhalten: Proxy-Anfragen gehen an den {@link ProxyAuthenticator},
 * Anfragen von Servern werden nicht beantwortet.
 */
final class ProxyAuthenticatorAdapter extends Authenticator {

    private final ProxyAuthenticator owner;

    ProxyAuthenticatorAdapter(final ProxyAuthenticator owner) {

        this.owner = owner;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {

        if (getRequestorType() != RequestorType.PROXY) {
            return null;
        }
        return this.owner.requestCredentials(new ProxyAuthChallenge(getRequestingHost(), getRequestingSite(),
                getRequestingPort(), getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme(),
                getRequestingURL()));
    }
}
