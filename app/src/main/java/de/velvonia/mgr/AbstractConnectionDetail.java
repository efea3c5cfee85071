package de.velvonia.mgr;

import de.melbedor.cachemonitor.config.Server;

import java.sql.Connection;

import workbench.db.DbMetadata;
import workbench.db.WbConnection;

/**
 * Eine JDBC-Verbindung eines Managers samt Metadaten, Lebendpruefung und Edition.
 *
 * <p>Unterklassen setzen im Konstruktor {@link #_url}, {@link #_runningFreeEdition} und {@link #_dbType} und pruefen
 * in {@link #setConnection(Connection)} nach {@code super.setConnection} die Free Edition.</p>
 */
public abstract class AbstractConnectionDetail implements IConnectionDetail {

	/** URL der Verbindung. */
	protected String _url;
	/** Laeuft das Programm als Free Edition? */
	protected boolean _runningFreeEdition;
	/** Einordnung des Datenbanksystems fuer die Free Edition. */
	protected IConnectionDetail.DBType _dbType = IConnectionDetail.DBType.UNKNOWN;

	private final Server server;
	/** Die Pruefung vor Wiederverwendung nutzt eine Probeabfrage statt {@code isValid()} (IRIS, Cache). */
	private final boolean probeQuery;
	private final ConnectionLiveness liveness;
	private volatile Connection connection;
	private volatile WbConnection wbConnection;
	private String catalog;

	protected AbstractConnectionDetail(Server server) {
		this(server, false);
	}

	protected AbstractConnectionDetail(Server server, boolean probeQuery) {
		this.server = server;
		this.probeQuery = probeQuery;
		this.liveness = new ConnectionLiveness(server == null ? null : server.getLogicalName(), probeQuery);
	}

	/** Uebernimmt die Verbindung; dieselbe Verbindung ein zweites Mal aendert nichts. */
	public void setConnection(Connection connection) {
		if (connection == this.connection) {
			return;
		}
		this.connection = connection;
		this.wbConnection = connection == null ? null : new WbConnection(connection);
		liveness.reset();
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public WbConnection getWbConnection() {
		return wbConnection;
	}

	/** Metadaten der Verbindung; {@code null} ohne Verbindung. */
	public DbMetadata getMetadata() {
		WbConnection wb = wbConnection;
		return wb == null ? null : wb.getMetadata();
	}

	/** Schliesst die Verbindung (notfalls per {@code abort}) und vergisst sie. */
	public void close() {
		Connection current = connection;
		connection = null;
		wbConnection = null;
		if (current != null) {
			ConnectionCloser.close(current, server == null ? null : server.getLogicalName());
		}
	}

	public IConnectionDetail.DBType getDBType() {
		return _dbType;
	}

	public Server getServer() {
		return server;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setUrl(String url) {
		_url = url;
	}

	@Override
	public boolean isClosed() {
		return ConnectionLiveness.isKnownClosed(connection);
	}

	@Override
	public boolean isReusable() {
		return connection != null && liveness.isReusable(connection);
	}

	@Override
	public boolean isAlive() {
		return connection != null && liveness.isAlive(connection);
	}

	@Override
	public void noteUsed() {
		liveness.noteUsed();
	}

	@Override
	public void markBroken() {
		liveness.markBroken();
	}

	@Override
	public void requireVerification() {
		liveness.requireVerification();
	}

	@Override
	public boolean isVerificationRequired() {
		return liveness.isVerificationRequired();
	}

	@Override
	public boolean requiresReconnectAfterCancel() {
		return probeQuery;
	}

	@Override
	public boolean isMySql() {
		DbMetadata meta = getMetadata();
		return meta != null && meta.isMySql();
	}

	@Override
	public boolean isMariaDB() {
		DbMetadata meta = getMetadata();
		return meta != null && meta.isMariaDB();
	}

	@Override
	public boolean isPostgres() {
		DbMetadata meta = getMetadata();
		return meta != null && meta.isPostgres();
	}

	@Override
	public boolean isHsql() {
		DbMetadata meta = getMetadata();
		return meta != null && meta.isHsql();
	}

	@Override
	public boolean isFirebird() {
		DbMetadata meta = getMetadata();
		return meta != null && meta.isFirebird();
	}

	@Override
	public boolean isSqlServer() {
		DbMetadata meta = getMetadata();
		return meta != null && meta.isSqlServer();
	}

	@Override
	public boolean isH2() {
		DbMetadata meta = getMetadata();
		return meta != null && meta.isH2();
	}

	@Override
	public boolean isDuckDB() {
		DbMetadata meta = getMetadata();
		return meta != null && meta.isDuckDB();
	}

	@Override
	public boolean isCache() {
		return ServerTypeChecks.isCacheServer(server);
	}

	@Override
	public boolean isIris() {
		return ServerTypeChecks.isIrisServer(server);
	}
}
