package de.velvonia.mgr.querycloud;

import de.velvonia.log.Log;
import de.velvonia.log.Redact;
import de.velvonia.mgr.querycloud.model.QcSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.relique.jdbc.csv.CsvDriver;

/**
 * Beschafft die rohen JDBC-Verbindungen fuer CSV-Quellen der Query Cloud.
 *
 * CSV-Ordner und dBase-Dateien haben keine Server, Kataloge oder Benutzerkonten; die
 * Verbindung wird ueber csvjdbc auf den Quellordner geoeffnet. Jede Verbindung zaehlt
 * trotzdem gegen den Pool der Quelle.
 */
final class CsvSourceConnectionProvider implements ConnectionBridge
{
	private static final Log log = Log.get(CsvSourceConnectionProvider.class);

	/** Alias der Quelle, fuer Fehlertexte und Logmeldungen. */
	private final String alias;
	/** Datenverzeichnis der Quelle. */
	private final String folder;
	/** Dateiformat: CSV oder DBF. */
	private final QcSource.FileFormat fileFormat;
	/** Quellweiter ColumnTypes-String fuer csvjdbc. */
	private final String columnTypes;
	/** Spaltentypen je Tabelle: uebersteuern den quellweiten String. */
	private final Map<String, String> tableColumnTypes;

	/**
	 * @param source die CSV-/dBase-Quelle, deren Dateien geoeffnet werden sollen
	 * @throws IllegalArgumentException wenn die Quelle keine CSV-/dBase-Quelle ist
	 */
	CsvSourceConnectionProvider(final QcSource source)
	{
		// Settings are read once here. Later changes to the source's folder, format or alias do
		// not reach this provider.
		if (source == null || source.getKind() != QcSource.Kind.CSV_FOLDER)
		{
			throw new IllegalArgumentException("CsvSourceConnectionProvider erwartet eine CSV_FOLDER-Quelle");
		}
		this.alias = (source.getAlias() != null) ? source.getAlias() : "?";
		this.folder = source.getCsvFolder();
		// A missing file format is treated as CSV.
		this.fileFormat = (source.getFileFormat() != null) ? source.getFileFormat() : QcSource.FileFormat.CSV;
		this.columnTypes = source.getColumnTypes();
		this.tableColumnTypes = source.getTableColumnTypes();
	}

	/** {@inheritDoc} - eine fehlende Referenz wird durch eine leere ersetzt. */
	@Override
	public ServerReference normalizeReference(final ServerReference reference)
	{
		return (reference != null) ? reference : ServerReference.empty(null);
	}

	/** {@inheritDoc} - csvjdbc ohne Benutzerkonto; Referenz und Namespace werden nicht ausgewertet. */
	@Override
	public Connection openConnection(final ServerReference reference, final String namespace)
	{
		final String url = CsvDriver.URL_PREFIX + this.folder;
		final Properties info = new Properties();
		// dBase-Dateien liest csvjdbc ueber dieselbe URL, wenn die Dateiendung .dbf ist.
		if (this.fileFormat == QcSource.FileFormat.DBF)
		{
			info.setProperty(CsvDriver.FILE_EXTENSION, ".dbf");
		}
		// A blank value is left out so the driver's default typing applies.
		if (this.columnTypes != null && !this.columnTypes.isBlank())
		{
			info.setProperty("columnTypes", this.columnTypes);
		}
		// "columnTypes.<tabelle>" uebersteuert je Tabelle; nur vollstaendige Eintrage werden gesetzt.
		for (final Map.Entry<String, String> ct : this.tableColumnTypes.entrySet())
		{
			final String tabelle = ct.getKey();
			final String typen = ct.getValue();
			if (tabelle != null && !tabelle.isBlank() && typen != null && !typen.isBlank())
			{
				// For example, table "orders" with "Int,String" becomes
				// columnTypes.orders=Int,String.
				info.setProperty("columnTypes." + tabelle, typen);
			}
		}
		try
		{
			final Connection rawConnection = new CsvDriver().connect(url, info);
			if (rawConnection == null)
			{
				throw new SQLException("Der csvjdbc-Treiber hat die URL nicht angenommen.");
			}
			return rawConnection;
		}
		catch (SQLException | RuntimeException ex)
		{
			log.error("CSV-Quelle {} ({}) konnte nicht geoeffnet werden", this.alias, Redact.scrub(this.folder), ex);
			// readProductName passes this exception on unchanged, so SOURCE_OFFLINE reaches
			// buildSchema.
			throw new QueryCloudException(ErrorCode.SOURCE_OFFLINE, this.alias,
					"Quelle " + this.alias + " ist nicht erreichbar (" + Redact.scrub(String.valueOf(ex.getMessage()))
							+ "). Die uebrigen Quellen bleiben nutzbar.", ex);
		}
	}
}
