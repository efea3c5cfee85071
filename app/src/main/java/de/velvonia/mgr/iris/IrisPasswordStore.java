/*
 * Adapts swingx password storage to the single password held by the manager's server
 * configuration; the user, path and key arguments play no part in any method.
 */
package de.velvonia.mgr.iris;

import de.velvonia.mgr.PasswordUnreadableException;

import org.jdesktop.swingx.auth.PasswordStore;

/**
 * Delegates all password handling to the IrisMgr's {@code de.melbedor.cachemonitor.config.Server}.
 */
final class IrisPasswordStore extends PasswordStore {
    private IrisMgr mgr;

    IrisPasswordStore(IrisMgr mgr) {
        this.mgr = mgr;
    }

    @Override
    public boolean set(final String user, final String path, final char[] password) {
        mgr.server.storePassword(new String(password));
        return true;
    }

    @Override
    public char[] get(final String user, final String path) {
        // An unreadable stored password is logged and treated as no password.
        final String stored;
        try {
            stored = mgr.server.readPassword();
        } catch (final PasswordUnreadableException e) {
            mgr.logOperation("stored password is not readable on this machine/account: " + e.getMessage());
            // An unreadable and a missing password both give an empty array, so get never returns
            // null.
            return new char[0];
        }
        if (stored == null) {
            return new char[0];
        }
        return stored.toCharArray();
    }

    @Override
    public void removeUserPassword(final String key) {
        mgr.server.clearPassword();
    }
}
