package de.velvonia.mgr.querycloud;

import de.velvonia.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Liest den Header einer CSV-Datei und leitet die Spaltentypen aus einer Stichprobe
 * der Datenzeilen ab.
 */
public final class CsvSchemaSniffer
{
	private static final Log log = Log.get(CsvSchemaSniffer.class);

	/** Als Zeitstempel erkannte Formate. */
	private static final DateTimeFormatter[] timestampFormats =
			{
					DateTimeFormatter.ISO_LOCAL_DATE_TIME,
					DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT),
					DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT),
					DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT)
			};


	private CsvSchemaSniffer()
	{
	}


	/**
	 * Erkennt das Schema aus der ersten Zeile einer CSV-Datei und leitet Spaltentypen aus
	 * bis zu 20 nicht leeren Folgezeilen ab. Die Datei wird als UTF-8 gelesen und stets
	 * am Komma getrennt.
	 *
	 * @param file       CSV-Datei
	 * @param delimiter  CSV-Separator (derzeit nicht ausgewertet)
	 * @param sampleRows Stichprobengroesse (derzeit nicht ausgewertet)
	 * @return CSV-Stichprobe mit Name und Typ je Spalte
	 * @throws IOException bei Lesefehlern
	 */
	public static CsvSample sniffCsv(final Path file, final char delimiter, final int sampleRows) throws IOException
	{
		final List<List<String>> dataRows = new ArrayList<>();
		final List<String> headerColumns;

		try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8))
		{
			// Header-Zeile lesen
			headerColumns = splitCsvLine(reader.readLine(), ',');

			// Bis zu 20 nicht leere Datenzeilen als Stichprobe laden
			String line;
			int dataRowCount = 0;
			// The count is checked before reading, so no line beyond the twentieth sample is
			// consumed.
			while (dataRowCount < 20 && (line = reader.readLine()) != null)
			{
				if (!line.isBlank())
				{
					dataRows.add(splitCsvLine(line, ','));
					dataRowCount++;
				}
			}
		}

		// Spaltentyp-Erkennung
		final List<CsvColumnDescriptor> columns = new ArrayList<>();
		for (int i = 0; i < headerColumns.size(); i++)
		{
			// A blank header becomes COLUMN plus its 1-based position, so a blank third header is
			// COLUMN3. Data columns beyond the header are ignored.
			final String headerName = headerColumns.get(i).isBlank() ? "COLUMN" + (i + 1) : headerColumns.get(i).trim();
			final ColumnType type = inferColumnType(i, dataRows);
			// An exhaustive switch over the enum: adding a ColumnType constant without a case here
			// fails to compile.
			final String csvClass = switch (type)
			{
				case BOOLEAN -> "Boolean";
				case INT -> "Int";
				case DOUBLE -> "Double";
				case TIMESTAMP -> "Timestamp";
				case STRING -> "String";
			};
			columns.add(new CsvColumnDescriptor(headerName, csvClass));
		}

		log.debug("CSV-Stichprobe {}: {} Spalte(n), {} Zeile(n) geprueft",
				file.getFileName(), columns.size(), dataRows.size());
		return new CsvSample(columns);
	}

	/**
	 * Precedence is BOOLEAN, INT, DOUBLE, TIMESTAMP, STRING. Empty or missing cells are skipped,
	 * and a column with no values is STRING. For example, "1", "2", "3.5" yields DOUBLE.
	 */
	private static ColumnType inferColumnType(final int columnIndex, final List<List<String>> dataRows)
	{
		boolean hasValues = false;
		boolean allBoolean = true;
		boolean allInt = true;
		boolean allDouble = true;
		boolean allTimestamp = true;

		for (final List<String> row : dataRows)
		{
			if (columnIndex >= row.size())
			{
				continue;
			}
			final String value = row.get(columnIndex).trim();
			if (value.isEmpty())
			{
				continue;
			}
			hasValues = true;

			// Every test runs on every value, because &= does not short-circuit.
			allBoolean &= "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
			allInt &= isLongValue(value);
			allDouble &= isDoubleValue(value);
			allTimestamp &= isTimestampValue(value);
		}

		if (!hasValues)
		{
			return ColumnType.STRING;
		}
		else if (allBoolean)
		{
			return ColumnType.BOOLEAN;
		}
		else if (allInt)
		{
			return ColumnType.INT;
		}
		else if (allDouble)
		{
			return ColumnType.DOUBLE;
		}
		else if (allTimestamp)
		{
			return ColumnType.TIMESTAMP;
		}
		else
		{
			return ColumnType.STRING;
		}
	}

	private static boolean isLongValue(final String value)
	{
		try
		{
			// INT covers the long range. 9223372036854775808 fails here and falls through to
			// DOUBLE.
			Long.parseLong(value);
			return true;
		}
		catch (final NumberFormatException nfe)
		{
			return false;
		}
	}

	private static boolean isDoubleValue(final String value)
	{
		try
		{
			// Also accepts forms such as "1e3" or "NaN", which therefore count as DOUBLE.
			Double.parseDouble(value);
			return true;
		}
		catch (final NumberFormatException nfe)
		{
			return false;
		}
	}

	private static boolean isTimestampValue(final String value)
	{
		for (final DateTimeFormatter formatter : timestampFormats)
		{
			try
			{
				formatter.parse(value);
				return true;
			}
			catch (final DateTimeParseException dte)
			{
				// naechstes Format probieren
			}
		}
		return false;
	}

	private static List<String> splitCsvLine(final String line, final char delimiter)
	{
		if (line == null)
		{
			return List.of();
		}
		// Pattern.quote makes the delimiter literal. Limit -1 keeps trailing empty fields, so
		// "a,b," gives three fields.
		final String[] columns = line.split(Pattern.quote(String.valueOf(delimiter)), -1);
		return List.of(columns);
	}
}
