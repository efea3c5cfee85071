package de.velvonia.mgr.jdbc;

import de.melbedor.cachemonitor.config.Server;

import java.sql.Connection;

import org.jdesktop.swingx.auth.LoginService;

/**
 * Anmeldung aus dem Login-Dialog: uebernimmt Benutzer und eingegebenes Passwort in den Server und verbindet ueber
 * den Manager; die Verbindung steht danach in der Verbindungsdetail und in {@link #connection}.
 */
final class LoginServiceAdapter extends LoginService {

    private final JdbcMgr manager;
    private final JdbcConnectionDetail detail;
    private final String jdbcUrl;
    private final Server server;

    /** Die aufgebaute Verbindung; {@code null}, solange keine Anmeldung gelang. */
    Connection connection;

    LoginServiceAdapter(JdbcMgr manager, JdbcConnectionDetail detail, String jdbcUrl, Server server) {
        this.manager = manager;
        this.detail = detail;
        this.jdbcUrl = jdbcUrl;
        this.server = server;
    }

    @Override
    public boolean authenticate(String user, char[] password, String serverName) throws Exception {
        this.server.setUser(user);
        // Fuer die Sitzung gemerkt (gespeichert nur, wenn Plattform-Vault und Einstellung es erlauben).
        this.server.storePassword(new String(password));
        this.connection = this.manager.connectWithDriver(this.detail, this.jdbcUrl);
        return true;
    }
}
