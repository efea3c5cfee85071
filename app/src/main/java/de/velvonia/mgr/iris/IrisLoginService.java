/*
 * Serves as a swingx login service: authenticate writes the entered user and password into the
 * shared server configuration and opens a driver connection for the chosen namespace through
 * IrisMgr, keeping it in the connection field. Any failure goes to the manager's message listener
 * and is reported as false.
 */
package de.velvonia.mgr.iris;

import com.intersystems.jdbc.IRISConnection;

import de.melbedor.cachemonitor.config.Server;

import org.jdesktop.swingx.auth.LoginService;

/**
 * Authenticates against the IRIS server via the JDBC driver.
 */
final class IrisLoginService extends LoginService {
    IRISConnection connection = null;
    private final Server server;
    private final String namespace;
    private boolean cancelled;
    private IrisMgr mgr;

    IrisLoginService(IrisMgr mgr, String namespace, Server server) {
        this.mgr = mgr;
        this.namespace = namespace;
        this.server = server;
    }

    @Override
    public final void cancelAuthentication() {
        super.cancelAuthentication();
        cancelled = true;
    }

    @Override
    public final boolean authenticate(final String user, final char[] password,
            final String server) {
        try {
            // The server name from the dialog is not used; the configured Server is changed in
            // place, so the entered credentials stay on it even when connecting fails.
            final Server tmpConfig = this.server;
            tmpConfig.setUser(user);
            tmpConfig.storePassword(new String(password));
            connection = mgr.connectWithDriver(namespace);
            return true;
        } catch (final Exception ex) {
            mgr.messageListener.handle(ex);
        }
        return false;
    }
}
