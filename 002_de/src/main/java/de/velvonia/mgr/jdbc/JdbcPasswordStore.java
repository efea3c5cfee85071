package de.velvonia.mgr.jdbc;

import de.velvonia.mgr.PasswordUnreadableException;

import org.jdesktop.swingx.auth.PasswordStore;

/**
 * Password store adapter that delegates to the JDBC manager's server password
 * storage.
 *
 * <p>
 * This class bridges SwingX's login dialog password storage API with the
 * server's password management.
 * </p>
 *
 * @see PasswordStore
 * @see org.jdesktop.swingx.JXLoginDialog
 */
final class JdbcPasswordStore extends PasswordStore {

    private JdbcMgr manager;

    /**
     * Creates a password store that delegates to the manager's server.
     *
     * @param manager
     *            The JDBC manager whose server will store the passwords
     *            (required).
     */
    JdbcPasswordStore(JdbcMgr manager) {
        super();
        this.manager = manager;
    }

    /**
     * Stores the password in the server configuration.
     *
     * <p>
     * The password is converted from char array to string before storage.
     * </p>
     *
     * @param userName
     *            The username (ignored, uses server configuration).
     * @param serverName
     *            The server name (ignored, uses server configuration).
     * @param password
     *            The password as a char array (required).
     * @return true (always successful).
     */
    @Override
    public final boolean set(String userName, String serverName, char[] password) {
        // Name arguments are ignored, so the server keeps exactly one password.
        manager.server.storePassword(new String(password));
        // Reports success without checking that anything was stored.
        return true;
    }

    /**
     * Retrieves the password from the server configuration.
     *
     * <p>
     * The stored password (if any) is retrieved and converted from string to char
     * array.
     * </p>
     *
     * @param userName
     *            The username (ignored, uses server configuration).
     * @param serverName
     *            The server name (ignored, uses server configuration).
     * @return The password as a char array, or empty array if no password stored
     *         or the stored one cannot be read.
     */
    @Override
    public final char[] get(String userName, String serverName) {
        String password;
        try {
            // Name arguments are ignored, and the server's single password is returned whatever
            // user or server is asked for.
            password = this.manager.server.readPassword();
        } catch (PasswordUnreadableException e) {
            // An unreadable stored password is treated like no stored password.
            JdbcMgr.logOperation("stored password is not readable on this machine/account: " + e.getMessage());
            // Returns an empty array instead of throwing so the login dialog still opens. The only
            // trace of the failure is the log line.
            return new char[0];
        }
        if (password == null) {
            // An empty array means both "nothing stored" and "unreadable".
            return new char[0];
        } else {
            return password.toCharArray();
        }
    }

    /**
     * Removes the password from the server configuration.
     *
     * <p>
     * Clears the stored password for the server.
     * </p>
     *
     * @param userName
     *            The username (ignored, uses server configuration).
     */
    @Override
    public final void removeUserPassword(String userName) {
        // Clears the server's single password, whatever userName is given.
        manager.server.clearPassword();
    }
}
