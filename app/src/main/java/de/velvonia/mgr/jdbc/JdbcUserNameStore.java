package de.velvonia.mgr.jdbc;

import org.jdesktop.swingx.auth.UserNameStore;

/**
 * JdbcUserNameStore extends UserNameStore and gets and sets the user of the manager's server.
 * This is a low footprint implementation.
 */

 final class JdbcUserNameStore extends UserNameStore {
	private JdbcMgr mgr;
	/**
	 * @param mgr
	 */
	JdbcUserNameStore(JdbcMgr mgr) {
		this.mgr = mgr;
	}

	/**     
     * Get the user of the server.
     * @return string array holding the single user name
     */
    public final String[] getUserNames() {
        // Always exactly one entry, which may be null if the server has no user set.
        return new String[] {mgr.server.getUser()};
    }

    /**     
     * Set the user of the server to the first given name.
     * @param userNames user names; only the first one is stored
     */
    public final void setUserNames(String[] userNames) {
        // Requires a non-null array with at least one element; an empty one throws
        // ArrayIndexOutOfBoundsException.
        mgr.server.setUser(userNames[0]);
    }

    /**     
     * No-op.
     */
    public final void loadUserNames() {
    }

    /**
     * No-op.
     */
    public final void saveUserNames() {
    }

    /**
     * Always returns false.
     * @param userName Name of user to search
     */

    public final boolean containsUserName(String userName) {
        // Because nothing is kept in a list, no name ever counts as stored.
        return false;
    }

    /**
     * No-op.
     * @param userName Name of user to add to the stored list
     */

    public final void addUserName(String userName) {
    }

    /**
     * No-op.
     * @param userName Name of user to remove from the stored list
     */
    public final void removeUserName(String userName) {
    }
}
