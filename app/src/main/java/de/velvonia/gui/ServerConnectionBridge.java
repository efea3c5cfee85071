package de.velvonia.gui;

import de.melbedor.cachemonitor.config.Server;
import de.melbedor.cachemonitor.config.UserPreferences;
import de.velvonia.mgr.ManagerFactory;
import de.velvonia.mgr.querycloud.ConnectionBridge;
import de.velvonia.mgr.querycloud.ServerReference;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The Query Cloud's way to its sources: a source names a configured server (by id, else by display name), and its
 * connection is opened through that server's own manager, so each source keeps its free-edition and cloud checks.
 */
final class ServerConnectionBridge implements ConnectionBridge {

	private final UserPreferences prefs;
	private final UiCallback ui;

	ServerConnectionBridge(UserPreferences prefs, UiCallback ui) {
		this.prefs = prefs;
		this.ui = ui;
	}

	@Override
	public ServerReference findSource(ServerReference reference) {
		Server server = server(reference);
		return server == null ? null : ServerReference.of(server.getId(), server.getLogicalName());
	}

	/** A new connection of its own (the caller closes it), from the server's manager in the program's edition. */
	@Override
	public Connection openConnection(ServerReference reference, String namespace) throws SQLException {
		Server server = server(reference);
		if (server == null) {
			throw new SQLException("No connection " + reference.describe() + " is configured");
		}
		return ManagerFactory.getInstance().createManager(ui, server, true).getExclusivConnection(namespace).getConnection();
	}

	private Server server(ServerReference reference) {
		Server byId = prefs.getServerById(reference.serverId());
		return byId != null || reference.serverRef() == null ? byId : prefs.getServer(reference.serverRef());
	}
}
