package de.velvonia.mgr;

import java.util.Arrays;

/**
 * Haelt Proxy-Anmeldedaten im Arbeitsspeicher; das Passwort kann mit '\0' ueberschrieben werden.
 */
public final class ProxyCredentials {

    private final String username;

    private final char[] password;

    public ProxyCredentials(final String username, final char[] password) {

        // A null username becomes "" and a null password an empty array, so the getters never
        // return null.
        this.username = username == null ? "" : username;
        // The copy means clearPassword never wipes the caller's array.
        this.password = password == null ? new char[0] : password.clone();
    }

    public String getUsername() {

        return username;
    }

    /**
     * Liefert den internen Passwortpuffer.
     */
    char[] getPassword() {

        // This returns the internal buffer, not a copy. A later clearPassword also zeroes what the
        // caller holds, so copy it before clearing.
        return password;
    }

    /**
     * Fuellt den internen Passwortpuffer mit '\0'.
     */
    public void clearPassword() {

        Arrays.fill(password, '\0');
    }
}
