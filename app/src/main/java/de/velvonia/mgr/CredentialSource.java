/*
 * Names the three places ProxyAuthenticator tries in turn for proxy credentials.
 */
package de.velvonia.mgr;

enum CredentialSource {
    REMEMBERED,
    CONFIGURED,
    ASK
}
