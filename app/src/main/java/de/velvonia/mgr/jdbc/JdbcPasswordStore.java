package de.velvonia.mgr.jdbc;

import de.velvonia.mgr.PasswordUnreadableException;

import org.jdesktop.swingx.auth.PasswordStore;

/**
 * JdbcPasswordStore extends PasswordStore and sets, gets and removes the password of the manager's server.
 */
	
final class JdbcPasswordStore extends PasswordStore {
	private JdbcMgr mgr;
	/**
	 * @param mgr
	 */
	JdbcPasswordStore(JdbcMgr mgr) {
		this.mgr = mgr;
	}

	/**
     * Store a new password for the server.
     */
    public final boolean set(String serverKey, String userName, char[] password) {
        // serverKey and userName are ignored; the password always goes to the manager's single
        // server.
        mgr.server.storePassword(new String(password));
        // Always reports success, even if storing fails without throwing.
        return true;
	}

	/**
     * Get the password stored for the server.
     * @return the stored password, or an empty array when none is stored or it cannot be read
     */
    public final char[] get(String serverKey, String userName) {
        String cachedPassword;
        try {
            cachedPassword = mgr.server.readPassword();
        } catch (PasswordUnreadableException ex) {
            // not readable on this machine/account: fall through with an empty password
			JdbcMgr.logCall("stored password is not readable on this machine/account: " + ex.getMessage());
			// An unreadable password is handled like a missing one.
			cachedPassword = null;
        } 
        // An empty array is returned instead of null, so callers need no null check.
        return cachedPassword == null ? new char[]{} : cachedPassword.toCharArray();
	}

	/**
     * Remove the stored password.
     */
    public final void removeUserPassword(String serverKey) {
        mgr.server.clearPassword();
    }
}
