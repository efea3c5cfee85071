/*
 * Holds the values that a java.net.Authenticator receives for a proxy credential request. They are
 * fixed in the constructor and read through package-private getters.
 */
package de.velvonia.mgr;

import java.net.InetAddress;
import java.net.URL;

/**
 * Die Anfrage eines Proxys nach Anmeldedaten, wie sie der {@link java.net.Authenticator} erhaelt.
 */
final class ProxyAuthChallenge {

    private final String host;
    private final InetAddress address;
    private final int port;
    private final String protocol;
    private final String prompt;
    private final String scheme;
    private final URL url;

    /**
     * The parameter order matches the call in ProxyAuthenticatorAdapter: host, site address, port,
     * protocol, prompt, scheme, URL.
     */
    ProxyAuthChallenge(final String host, final InetAddress address, final int port, final String protocol,
            final String prompt, final String scheme, final URL url) {

        this.host = host;
        this.address = address;
        this.port = port;
        this.protocol = protocol;
        this.prompt = prompt;
        this.scheme = scheme;
        this.url = url;
    }

    String getHost() {
        return this.host;
    }

    InetAddress getAddress() {
        return this.address;
    }

    int getPort() {
        return this.port;
    }

    String getProtocol() {
        return this.protocol;
    }

    String getPrompt() {
        return this.prompt;
    }

    String getScheme() {
        return this.scheme;
    }

    URL getUrl() {
        return this.url;
    }
}
