package de.velvonia.mgr.querycloud;

import de.velvonia.log.Log;
import de.velvonia.log.Redact;
import de.velvonia.mgr.querycloud.dialect.DialectFactory;
import de.velvonia.mgr.querycloud.dialect.SourceColumnTypeMapper;
import de.velvonia.mgr.querycloud.model.QcSettings;
import de.velvonia.mgr.querycloud.model.QcSource;
import de.velvonia.mgr.querycloud.model.QcView;
import de.velvonia.mgr.querycloud.model.QueryCloudModel;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.calcite.adapter.jdbc.JdbcSchema;
import org.apache.calcite.jdbc.CalciteConnection;
import org.apache.calcite.jdbc.Driver;
import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.impl.ViewTable;

/**
 * Herzstueck der Query Cloud: betreibt ein eingebettetes Apache Calcite und registriert
 * die definierten Quellen als JDBC-Adapter-Schemas. Views werden als ViewTable-Macro
 * eingehaengt.
 *
 * Das Paket importiert keine SWT-Klassen; Benachrichtigungen an die UI laufen
 * ausschliesslich ueber Consumer, Marshalling ist Sache des Aufrufers.
 */
public final class QueryCloudEngine implements AutoCloseable
{
	private static final Log log = Log.get(QueryCloudEngine.class);

	private final QueryCloudModel model;
	private final ConnectionBridge connectionProvider;
	private final Supplier<Edition> editionSupplier;
	/**
	 * Synchronized map in insertion order. Iterating it or doing check-then-put requires holding
	 * its monitor. getSources, getOrCreateSource and close all do so.
	 */
	private final Map<String, ConnectionPool> sources = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Quelle → Fehlertext: diese Quellen blieben im Schema weg. Vom Folgelauf geloescht. */
	private final Map<String, String> sourceErrors = new ConcurrentHashMap<>();
	/** Alias → Schema-Halter aller registrierten Quellen fuer den expliziten Verbindungstest. */
	private final Map<String, LazySourceSchema> lazySchemas = new ConcurrentHashMap<>();
	/** View → Fehlertext: diese Views sind im Schema nicht da. */
	private final Map<String, String> viewErrors = new ConcurrentHashMap<>();

	/**
	 * Serializes connect(). close() never takes this lock, so it can run while a build is in
	 * progress.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Volatile so that a close() from another thread is seen by the per-source loop in connect().
	 */
	private volatile boolean closed;

	/**
	 * Fortschrittscallback fuer die Aufbauphase; Aufrufer bringen Meldungen selbst auf den
	 * UI-Thread. {@code null} bedeutet: Fortschritt wird nicht gemeldet (Standard).
	 */
	private volatile Consumer<String> progressListener;

	/** Registriert den Fortschrittscallback, der waehrend des Engine-Aufbaus je Quelle feuert. */
	public void setProgressListener(final Consumer<String> listener)
	{
		this.progressListener = listener;
	}

	/**
	 * @param editionSupplier liefert live die aktuelle Edition; entscheidet bei jedem
	 *        Aufbau erneut ueber die Freischaltung. {@code null} wird wie die
	 *        Free-Edition behandelt.
	 */
	public QueryCloudEngine(final QueryCloudModel model,
							final ConnectionBridge connectionProvider,
							final Supplier<Edition> editionSupplier)
	{
		if (model == null)
		{
			throw new IllegalArgumentException("QueryCloudModel is required");
		}
		if (connectionProvider == null)
		{
			throw new IllegalArgumentException("ISourceConnectionProvider is required");
		}
		this.model = model;
		this.connectionProvider = connectionProvider;
		// A missing supplier is treated exactly like one that always returns the free edition.
		this.editionSupplier = (editionSupplier != null) ? editionSupplier : () -> Edition.FREE;
	}

	/** Liefert das Model der Engine. */
	public QueryCloudModel getModel()
	{
		return model;
	}

	/** Liefert die im letzten Engine-Aufbau erkannten Quellen-Fehler (Quelle -> Fehlertext). */
	public Map<String, String> getSourceErrors()
	{
		return Map.copyOf(sourceErrors);
	}

	/** Liefert die im letzten Engine-Aufbau nicht eingehaengten Views (View -> Fehlertext). */
	public Map<String, String> getViewErrors()
	{
		return Map.copyOf(viewErrors);
	}

	/** Liefert alle verwalteten Quellen-Pools. */
	public Collection<ConnectionPool> getSources()
	{
		synchronized (sources)
		{
			return List.copyOf(sources.values());
		}
	}

	/**
	 * Baut die Engine auf und liefert die Calcite-Verbindung. Die Edition wird bei jedem
	 * Aufbau neu geprueft. Quellen werden lazy registriert; die Anmeldung an einer Quelle
	 * erfolgt erst beim ersten Zugriff oder ueber {@link #connectPendingSources()}.
	 * Fehler einzelner Quellen oder Views werden gesammelt, die uebrigen bleiben nutzbar.
	 *
	 * @throws QueryCloudException wenn die Engine nicht aufgebaut werden kann
	 */
	public Connection connect()
	{
		lock.lock();
		try
		{
			if (closed)
			{
				throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED,
						"Die Query Cloud wurde bereits geschlossen.");
			}

			// Der Editionsschnitt erfolgt vor dem Start der Calcite-Verbindung.
			final Edition edition = editionSupplier.get();
			// A supplier returning null is also treated as the free edition.
			final Edition probe = (edition != null) ? edition : Edition.FREE;
			// License checks run before any Calcite connection exists, so a rejection leaves
			// nothing open to close.
			try
			{
				final SourceLimit limit = QueryCloudLicense.limitsFor(probe);
				if (limit.isNone())
				{
					throw new QueryCloudException(ErrorCode.LICENSE_BLOCKED, null,
							"The Query Cloud is not available in the free FREE EDITION"
									+ " of SQL DATA LENS. Federating data across sources requires a Named User"
									+ " or Enterprise license. Please contact support@vendor.example to upgrade."
									+ " Your Query Cloud definition is kept unchanged.", null);
				}
				final int defined = QueryCloudLicense.countSources(model.getSources());
				if (!limit.allows(defined))
				{
					throw new QueryCloudException(ErrorCode.LICENSE_BLOCKED, null,
							QueryCloudLicense.usageMessage(defined, probe), null);
				}
			}
			catch (QueryCloudException guarded)
			{
				// The exception is only logged here and rethrown unchanged, keeping the
				// LICENSE_BLOCKED code.
				log.info("Query Cloud: Aufbau in der Edition {} abgelehnt - {}",
						probe, guarded.getMessage());
				throw guarded;
			}

			final Connection lens;
			try
			{
				final Driver calcite = new Driver();
				final QcSettings qcSettings = model.getSettings();
				String unquotedCasing = qcSettings.getUnquotedCasing();
				// A null or blank setting falls back to TO_UPPER. The value is upper-cased with
				// Locale.ROOT, so "to_lower" becomes "TO_LOWER" whatever the default locale is.
				if (unquotedCasing == null || unquotedCasing.isBlank())
				{
					unquotedCasing = "TO_UPPER";
				}
				final Properties props = new Properties();
				props.setProperty("lex", "MYSQL_ANSI");
				props.setProperty("caseSensitive", "false");
				props.setProperty("unquotedCasing", unquotedCasing.toUpperCase(Locale.ROOT));
				props.setProperty("quotedCasing", "UNCHANGED");
				props.setProperty("conformance", "DEFAULT");
				props.setProperty("materializationsEnabled", "false");
				props.setProperty("fun", "standard");
				// Calcite uses the JVM default time zone, read again on every build.
				props.setProperty("timeZone", TimeZone.getDefault().getID());

				lens = calcite.connect("jdbc:calcite:", props);
				// By JDBC convention, a driver returns null for a URL it does not accept.
				if (lens == null)
				{
					throw new SQLException("Der Calcite-Treiber hat die URL jdbc:calcite: nicht angenommen.");
				}
			}
			catch (SQLException | RuntimeException aufbauFehler)
			{
				log.error("Die eingebettete Federation-Engine (Calcite) konnte nicht gestartet werden", aufbauFehler);
				throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED, null,
						"Die Query Cloud konnte nicht gestartet werden: " + aufbauFehler.getMessage(), aufbauFehler);
			}

			try
			{
				final CalciteConnection calciteConnection = lens.unwrap(CalciteConnection.class);
				final SchemaPlus root = calciteConnection.getRootSchema();

				// Results of the previous build are discarded only once the new Calcite connection
				// exists. If startup fails, the old error maps stay visible.
				sourceErrors.clear();
				viewErrors.clear();
				lazySchemas.clear();

				// Quellen registrieren - best effort je Quelle. Jede Quelle bekommt ein lazy
				// aufloesendes Schema: die Anmeldung findet erst beim Verbindungstest oder beim
				// ersten Abfragezugriff durch Calcite statt.
				final List<QcSource> definedSources = model.getSources();
				for (int sourceIdx = 0; sourceIdx < definedSources.size(); sourceIdx++)
				{
					// Checked on every iteration because close() can run concurrently without the
					// lock.
					if (closed)
					{
						// Die Engine wurde waehrend des Schemaaufbaus geschlossen: halb
						// aufgebaute Verbindung verwerfen.
						closeQuietly(lens);
						throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED,
								"Die Verbindung zur Query Cloud wurde waehrend des Schemaaufbaus getrennt.");
					}

					final QcSource source = definedSources.get(sourceIdx);

					final int totalSources = definedSources.size();
					final String aliasForProgress = source.getAlias();
					// Read the volatile field once so the null check and the call see the same
					// listener.
					final Consumer<String> listener = progressListener;
					if (listener != null)
					{
						try
						{
							listener.accept("Query Cloud: Quelle " + (sourceIdx + 1) + " von " + totalSources
									+ ((aliasForProgress != null) ? (" (" + aliasForProgress + ")") : "")
									+ " wird registriert ...");
						}
						catch (RuntimeException progressFehler)
						{
							// A failing listener only gets logged and never aborts the build.
							log.debug("Die Fortschrittsmeldung des Query-Cloud-Aufbaus ist fehlgeschlagen",
									progressFehler);
						}
					}

					final String alias = source.getAlias();
					// Disabled sources are skipped silently, without an entry in sourceErrors.
					if (!source.isEnabled())
					{
						// Deaktivierte Quellen bleiben im Modell, erscheinen aber nicht im Schema.
						log.debug("Query-Cloud-Quelle {} ist deaktiviert und wird nicht registriert", alias);
						continue;
					}
					// CSV-Quellen lesen aus Dateien; alle anderen brauchen eine vorhandene Verbindung.
					final boolean csvSource = source.getKind() == QcSource.Kind.CSV_FOLDER;
					final ServerReference ref = source.serverReference();
					// CSV sources are always provisionable. Other sources need to be
					// unresolved-free, have a non-empty reference and a connection the provider
					// knows.
					final boolean provisionable = csvSource || (!source.isUnresolved() && !ref.isEmpty()
							&& connectionProvider.hasConnection(ref));
					if (!provisionable)
					{
						// Die Verbindung fehlt: Quelle als nicht zugeordnet markieren.
						source.setUnresolved(true);
						recordError(alias,
								"Die Verbindung '" + ref.getName()
										+ "' ist nicht (mehr) vorhanden. Die Quelle ist im"
										+ " Quellendialog neu zuzuordnen.");
						continue;
					}

					// The pool outlives a single build and is reused unless it has been closed.
					final ConnectionPool pool = getOrCreateSource(source);
					if (pool == null)
					{
						// Die Engine wurde waehrend des Schemaaufbaus geschlossen.
						closeQuietly(lens);
						throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED,
								"Die Verbindung zur Query Cloud wurde waehrend des Schemaaufbaus getrennt.");
					}
					// Aufbau ist teuer (Verbindung + Dialekterkennung + Tabellenliste): erst beim ersten Zugriff.
					final LazySourceSchema lazySchema = new LazySourceSchema(alias, () -> buildSchema(root, source, pool));
					lazySchemas.put(alias, lazySchema);
					root.add(alias, lazySchema);
					log.debug("Query-Cloud-Quelle {} lazy registriert - Anmeldung folgt beim ersten Zugriff", alias);
				}

				// Views einhaengen - best effort je View: eine ungueltige View faellt mit Grund
				// aus, alle anderen bleiben nutzbar.
				for (final QcView view : model.getViews())
				{
					// Views without a name or with blank SQL are skipped without a viewErrors
					// entry.
					if (view.getName() == null || view.getSql() == null || view.getSql().isBlank())
					{
						log.warn("Query-Cloud-View ohne Namen oder SQL wird uebergangen");
						continue;
					}
					try
					{
						// Views are added after all sources, so source aliases are already in the
						// root schema. The view path is just the view name, and the view is not
						// modifiable.
						root.add(view.getName(), ViewTable.viewMacro(root, view.getSql(),
								List.of(), List.of(view.getName()), Boolean.FALSE));
						log.debug("Query-Cloud-View {} eingehaengt", view.getName());
					}
					catch (RuntimeException viewFehler)
					{
						// The exception text is scrubbed before it reaches the user-visible error
						// map.
						viewErrors.put(view.getName(), "Die View '" + view.getName() + "' konnte nicht eingehaengt werden"
								+ " (" + Redact.scrub(String.valueOf(viewFehler.getMessage())) + ").");
						log.error("Query-Cloud-View {} konnte nicht eingehaengt werden - die uebrigen"
								+ " Objekte bleiben nutzbar", view.getName(), viewFehler);
					}
				}

				return lens;
			}
			catch (QueryCloudException quellFehler)
			{
				// QueryCloudException is unchecked. Without this clause, the RuntimeException
				// catch below would wrap it and lose its error code.
				throw quellFehler;
			}
			catch (SQLException | RuntimeException aufbauFehler)
			{
				// On unexpected failures, the half-built Calcite connection is closed before the
				// exception is wrapped.
				closeQuietly(lens);
				log.error("Der Aufbau des Query-Cloud-Schemas ist fehlgeschlagen", aufbauFehler);
				throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED, null,
						"Der Aufbau der Query Cloud ist fehlgeschlagen: " + aufbauFehler.getMessage(), aufbauFehler);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/** Baut das Schema einer Quelle beim ersten Zugriff - ohne Sperre (laeuft im Abfrage-Thread). */
	private Schema buildSchema(final SchemaPlus root, final QcSource source, final ConnectionPool pool)
	{
		// Runs in the querying thread without the engine lock. Error maps are concurrent maps for
		// this reason.
		final String alias = source.getAlias();
		String productName;
		try
		{
			productName = readProductName(pool);
		}
		catch (final QueryCloudException gesperrt)
		{
			// Lazy failures are recorded in sourceErrors too, so getSourceErrors() also reflects
			// them after connect() has returned.
			recordError(alias, gesperrt.getMessage());
			if (gesperrt.getErrorCode() == ErrorCode.LICENSE_BLOCKED)
			{
				log.warn("Query-Cloud-Quelle {} ist in dieser Edition gesperrt - die uebrigen"
						+ " Quellen bleiben nutzbar", alias, gesperrt);
			}
			else
			{
				log.warn("Query-Cloud-Quelle {} ist nicht erreichbar - die uebrigen Quellen"
						+ " bleiben nutzbar", alias, gesperrt);
			}
			// Rethrown so Calcite sees the failure. The other schemas are unaffected.
			throw gesperrt;
		}
		try
		{
			// Der Dialekt folgt dem Produktnamen der Quelle.
			final SourceDialect dialect = SourceColumnTypeMapper.forSource(productName)
					.withNormalizer(new ColumnTypeNormalizer(alias));
			final JdbcSchema calciteSchema = JdbcSchema.create(root, alias,
					new JdbcSourceConnector(pool, dialect, model.getSettings().isLogGeneratedSql()),
					new DialectFactory(alias), source.getCatalog(), source.getSchema());

			// Tabellenfilter: ohne hinterlegte Whitelist trotzdem wegfiltern, was
			// TableFilteredSchema.needsFilter als nicht darstellbar erkennt.
			Set<String> discoveredTables = calciteSchema.getTableNames();
			// The filter is applied if there is an allowlist or if at least one discovered table
			// name is rejected by needsFilter.
			boolean hasUnrepresentable = discoveredTables.stream()
					.anyMatch(TableFilteredSchema::needsFilter);
			Schema registered;
			if (source.hasTableAllowlist() || hasUnrepresentable)
			{
				final Schema filtered = new TableFilteredSchema(calciteSchema, source.getTables(), true);
				log.debug("Query-Cloud-Quelle {}: {} von {} Tabellen sichtbar", alias,
						filtered.getTableNames().size(), discoveredTables.size());
				registered = filtered;
			}
			else
			{
				log.debug("Query-Cloud-Quelle {}: {} Tabellen, kein Filter noetig", alias,
						discoveredTables.size());
				registered = calciteSchema;
			}
			// CSV folders are scrubbed in the log, server names are logged as they are.
			final String quellenZiel = (source.getKind() == QcSource.Kind.CSV_FOLDER)
					? "CSV-Ordner " + Redact.scrub(String.valueOf(source.getCsvFolder()))
					: "Server " + source.serverReference().getName();
			log.info("Query-Cloud-Quelle {} bei erstem Zugriff angemeldet ({}, Produkt {})",
					alias, quellenZiel, productName);
			return registered;
		}
		catch (final RuntimeException schemaFehler)
		{
			recordError(alias, "Die Struktur der Quelle " + alias + " konnte nicht gelesen werden"
					+ " (" + Redact.scrub(String.valueOf(schemaFehler.getMessage())) + ").");
			log.error("Der Schemaaufbau der Query-Cloud-Quelle {} ist fehlgeschlagen", alias, schemaFehler);
			// The error is recorded first and then rethrown, so the schema stays unbuilt.
			throw schemaFehler;
		}
	}

	/**
	 * Meldet alle noch nicht angemeldeten Quellen-Schemas explizit an. Quellen, die offline
	 * bleiben, werden nur protokolliert.
	 *
	 * @return Anzahl erfolgreich angemeldeter Quellen
	 */
	public int connectPendingSources()
	{
		// Counts only schemas connected by this call. Those already connected are not included.
		int bridged = 0;
		// Iterates over a snapshot, because connect() may clear lazySchemas meanwhile. No lock is
		// taken.
		for (final LazySourceSchema lazySchema : List.copyOf(lazySchemas.values()))
		{
			if (!lazySchema.isConnected())
			{
				try
				{
					lazySchema.connect();
					bridged++;
				}
				catch (final RuntimeException nichtErreichbar)
				{
					// The cause has already been recorded in sourceErrors by buildSchema, so debug
					// logging is enough here.
					log.debug("Query-Cloud-Quelle {} blieb beim expliziten Verbindungstest offline",
							lazySchema.getName(), nichtErreichbar);
				}
			}
		}
		return bridged;
	}

	/**
	 * Fragt den Produktnamen ueber die JDBC-Metadaten ab, damit der passende Dialekt
	 * gewaehlt werden kann.
	 */
	private static String readProductName(final ConnectionPool pool)
	{
		// The lease is returned by try-with-resources on every path. Missing metadata yields a
		// null product name.
		try (final SourceConnectionLease lease = pool.borrow(StatementPurpose.SCHEMA_BUILD))
		{
			final DatabaseMetaData meta = lease.getMetaData();
			return (meta != null) ? meta.getDatabaseProductName() : null;
		}
		catch (final QueryCloudException durchgereicht)
		{
			// Unveraendert weiterreichen, damit der Fehlercode (z.B. LICENSE_BLOCKED) erhalten bleibt.
			throw durchgereicht;
		}
		catch (final SQLException | RuntimeException verbindungFehler)
		{
			// Any other failure becomes SOURCE_OFFLINE, carrying the source name and a scrubbed
			// message.
			throw new QueryCloudException(ErrorCode.SOURCE_OFFLINE, pool.getSourceName(),
					"Quelle " + pool.getSourceName() + " ist nicht erreichbar ("
							+ Redact.scrub(String.valueOf(verbindungFehler.getMessage()))
							+ "). Die uebrigen Quellen bleiben nutzbar.", verbindungFehler);
		}
	}

	/** Liefert den Pool einer Quelle, legt ihn bei Bedarf mit den Modell-Einstellungen an (und ersetzt geschlossene Pools). */
	private ConnectionPool getOrCreateSource(final QcSource source)
	{
		synchronized (sources)
		{
			// close() sets the flag under this monitor, so no pool is added after it.
			if (closed)
			{
				return null;
			}
			final ConnectionPool existing = sources.get(source.getAlias());
			// Closed pools are replaced, open ones are shared between builds.
			if (existing != null && !existing.isClosed())
			{
				return existing;
			}
			final QcSettings querySettings = model.getSettings();
			// Eine CSV-Quelle liest aus Dateien und beschafft ihre Verbindungen selbst.
			final ConnectionBridge provider = (source.getKind() == QcSource.Kind.CSV_FOLDER)
					? new CsvSourceConnectionProvider(source)
					: connectionProvider;
			final ConnectionPool pool = new ConnectionPool(source.getAlias(), source.serverReference(),
					source.getNamespace(), provider,
					querySettings.getMaxConnectionsPerSource(), querySettings.getPoolWaitSeconds(),
					querySettings.getIdleTimeoutSeconds());
			sources.put(source.getAlias(), pool);
			return pool;
		}
	}

	private void recordError(final String alias, final String text)
	{
		// ConcurrentHashMap verbietet null-Werte/-Schluessel.
		sourceErrors.put((alias == null) ? "?" : alias, (text == null) ? "" : text);
	}

	/**
	 * Summiert {@code abortBorrowed()} ueber alle Quellen-Pools.
	 *
	 * @return Summe der Werte aller Pools
	 */
	public int abortBorrowed()
	{
		int aborted = 0;
		// Works on a snapshot, so abortBorrowed() is never called while holding the sources
		// monitor.
		for (final ConnectionPool source : getSources())
		{
			// Calls abortBorrowed() on every pool each time. The total is simply the sum of those
			// return values.
			aborted += source.abortBorrowed();
		}
		return aborted;
	}

	/** Schließt die Engine inkl. aller Quellen-Pools und deren Verbindungen. */
	@Override
	public void close()
	{
		final List<ConnectionPool> toClose;
		synchronized (sources)
		{
			// Idempotent: only the first call does any work.
			if (closed)
			{
				return;
			}
			closed = true;

			toClose = new ArrayList<>(sources.values());
			sources.clear();
		}
		// Pools are closed outside the monitor, from the list taken under it.
		for (final ConnectionPool source : toClose)
		{
			source.close();
		}
		sourceErrors.clear();
		viewErrors.clear();
		lazySchemas.clear();
	}

	private static void closeQuietly(final Connection con)
	{
		try
		{
			con.close();
		}
		catch (SQLException | RuntimeException cleanupFehler)
		{
			// Cleanup failures must not hide the original error, so they are only logged.
			log.debug("Eine halb aufgebaute Federation-Verbindung liess sich nicht schliessen", cleanupFehler);
		}
	}
}
