package de.velvonia.mgr;

/**
 * Erfragt bei Bedarf die Anmeldedaten eines HTTP-Proxys.
 */
public interface ProxyCredentialProvider {

    /**
     * Erfragt Benutzername und Passwort des Proxys.
     *
     * @param request Kontext der Authentifizierungsanforderung (niemals {@code null})
     * @return Anmeldedaten; {@code null}, wenn das Anmelden abgebrochen wurde
     */
    ProxyCredentials provideCredentials(ProxyAuthRequest request);

    /**
     * Gibt an, ob nach Credentials gefragt werden darf.
     *
     * @return {@code true} fuer einen Prompt; {@code false}, wenn ohne Prompt zu enden ist
     */
    default boolean allowsPrompt() {

        // Returning false makes the authenticator give up without calling provideCredentials, and
        // without counting a prompt.
        return true;
    }
}
