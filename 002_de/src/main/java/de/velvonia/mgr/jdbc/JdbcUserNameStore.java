package de.velvonia.mgr.jdbc;

import org.jdesktop.swingx.auth.UserNameStore;

/**
 * Username store adapter that delegates to the JDBC manager's server user
 * configuration.
 *
 * <p>
 * This class bridges SwingX's login dialog username storage API with the
 * server's user management, providing a single-username store that retrieves
 * and persists the configured user.
 * </p>
 *
 * @see UserNameStore
 * @see org.jdesktop.swingx.JXLoginDialog
 */
final class JdbcUserNameStore extends UserNameStore {

    private JdbcMgr manager;

    /**
     * Creates a username store that delegates to the manager's server.
     *
     * @param manager
     *            The JDBC manager whose server will provide usernames (required).
     */
    JdbcUserNameStore(JdbcMgr manager) {
        super();
        this.manager = manager;
    }

    /**
     * Returns the configured username as a single-element array.
     *
     * @return Array containing the configured username.
     */
    @Override
    public final String[] getUserNames() {
        // The result always has exactly one element, the server's configured user.
        return new String[] { manager.server.getUser() };
    }

    /**
     * Sets the username in the server configuration (only first element is used).
     *
     * @param userNames
     *            Array of usernames (only userNames[0] is used).
     */
    @Override
    public final void setUserNames(String[] userNames) {
        // An empty array throws ArrayIndexOutOfBoundsException. A null array throws
        // NullPointerException. Any elements after the first are discarded.
        manager.server.setUser(userNames[0]);
    }

    /**
     * No-op.
     */
    @Override
    public final void loadUserNames() {
    }

    /**
     * No-op.
     */
    @Override
    public final void saveUserNames() {
    }

    /**
     * Always reports the username as not contained.
     *
     * @param userName
     *            The username to check (ignored).
     * @return Always false.
     */
    @Override
    public final boolean containsUserName(String userName) {
        // The dialog is always told the name is unknown, whatever it holds.
        return false;
    }

    /**
     * No-op: use setUserNames to modify the configured username.
     */
    @Override
    public final void addUserName(String userName) {
    }

    /**
     * No-op: the username cannot be removed from the server configuration.
     */
    @Override
    public final void removeUserName(String userName) {
    }
}
