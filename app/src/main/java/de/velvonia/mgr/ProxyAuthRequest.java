package de.velvonia.mgr;

/**
 * Was ein {@link ProxyCredentialProvider} zum Erfragen der Anmeldedaten erfaehrt.
 *
 * @param invalidPrevious die vorigen Anmeldedaten wurden abgewiesen
 */
public record ProxyAuthRequest(String host, int port, String realm, boolean invalidPrevious) {
}
