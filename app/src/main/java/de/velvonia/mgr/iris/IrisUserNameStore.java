/*
 * Exposes the one user name of the manager's server configuration to swingx as a one-entry list;
 * setUserNames keeps only the first entry, and the other methods do nothing or report no match.
 */
package de.velvonia.mgr.iris;

import org.jdesktop.swingx.auth.UserNameStore;

/**
 * Delegates all user name handling to the IrisMgr's {@code de.melbedor.cachemonitor.config.Server}
 * (method {@link de.melbedor.cachemonitor.config.Server#setUser(String)}).
 */
final class IrisUserNameStore extends UserNameStore {
    private IrisMgr mgr;

    IrisUserNameStore(IrisMgr mgr) {
        this.mgr = mgr;
    }

    @Override
    public String[] getUserNames() {
        return new String[] { mgr.server.getUser() };
    }

    @Override
    public void setUserNames(final String[] users) {
        // An empty array throws ArrayIndexOutOfBoundsException and a null array throws
        // NullPointerException.
        mgr.server.setUser(users[0]);
    }

    @Override
    public void loadUserNames() {
    }

    @Override
    public void saveUserNames() {
    }

    @Override
    public boolean containsUserName(final String user) {
        // Answers false for every name, including the stored one.
        return false;
    }

    @Override
    public void addUserName(final String user) {
    }

    @Override
    public void removeUserName(final String user) {
    }
}
