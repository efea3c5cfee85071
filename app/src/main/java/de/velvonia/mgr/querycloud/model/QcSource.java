package de.velvonia.mgr.querycloud.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.velvonia.mgr.querycloud.ServerReference;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Eine Quelle der Query Cloud - ein Verweis auf einen Server-Eintrag oder ein Ordner-/Dateipfad -
 * unter dem in der Federation benutzten {@link #alias}.
 */
@JsonIgnoreProperties(ignoreUnknown = false)
public final class QcSource
{
    /** Bezeichnerregel: Buchstabe, danach Buchstaben/Ziffern/Unterstrich, max. 63 Zeichen. */
    private static final Pattern ALIAS_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,62}");

    /** Reservierte Aliase: Metadaten-Namespace und gaengige SQL-Schluesselwoerter. */
    private static final Set<String> RESERVED = Set.of(
            "METADATA", "SELECT", "FROM", "WHERE", "JOIN", "TABLE", "VIEW", "SCHEMA",
            "ORDER", "GROUP", "BY", "AS", "ON", "AND", "OR", "NOT", "NULL", "DEFAULT");

    /** Die Art einer Quelle. */
    public enum Kind
    {
        /** Verweis auf einen Server-Eintrag. */
        SERVER,
        /** Ein Ordner- oder Dateipfad. */
        CSV_FOLDER
    }

    /** Dateiformat einer Ordnerquelle. */
    public enum FileFormat
    {
        CSV, DBF
    }

    private String        id;

    /** Der Name dieser Quelle in der Federation. */
    private String        alias;

    /** ID des referenzierten Server-Eintrags. */
    private String        serverId;

    /** Anzeigename des referenzierten Server-Eintrags. */
    private String        serverRef;

    private String        namespace;

    private String        catalog;

    private String        schema;

    /** Allowlist der nutzbaren Tabellen; leer = keine Einschraenkung. */
    private List<String>  tables;

    private boolean       enabled;

    /** Art der Quelle ({@link Kind}), Standard {@link Kind#SERVER}. */
    private Kind          kind;

    /** Ordner-/Dateipfad (nur bei {@link Kind#CSV_FOLDER}). */
    private String        csvFolder;

    /** Dateiformat (nur bei {@link Kind#CSV_FOLDER}), Standard {@link FileFormat#CSV}. */
    private FileFormat    fileFormat;

    /** Spaltentypen der Quelle als Freitext. */
    private String        columnTypes;

    /** Spaltentypen je Tabellenname als Freitext. */
    private Map<String, String> tableColumnTypes;

    /** {@code true}, wenn der Server-Verweis nicht aufgeloest werden konnte. Nie gespeichert. */
    @JsonIgnore
    private boolean       unresolved;

    /**
     * Jackson builds sources through this constructor. A source without kind or fileFormat in the
     * file is a SERVER source with CSV format, enabled, with no table limit.
     */
    public QcSource()
    {
        tables          = new ArrayList<>();
        enabled         = true;
        kind            = Kind.SERVER;
        fileFormat      = FileFormat.CSV;
        tableColumnTypes = new LinkedHashMap<>();
    }

    public String getId()
    {
        return id;
    }

    public void setId(final String value)
    {
        id = value;
    }

    public String getAlias()
    {
        return alias;
    }

    /**
     * Nothing is checked here. Aliases go through validateAlias when the model is parsed or saved.
     */
    public void setAlias(final String value)
    {
        alias = value;
    }

    /** Die {@code id} des referenzierten Server-Eintrags. */
    public String getServerId()
    {
        return serverId;
    }

    public void setServerId(final String value)
    {
        serverId = value;
    }

    /** Anzeigename des referenzierten Server-Eintrags. */
    public String getServerRef()
    {
        return serverRef;
    }

    public void setServerRef(final String value)
    {
        serverRef = value;
    }

    /** Server-ID und Anzeigename als {@link ServerReference}. */
    @JsonIgnore
    public ServerReference serverReference()
    {
        return ServerReference.of(serverId, serverRef);
    }

    public String getNamespace()
    {
        return namespace;
    }

    public void setNamespace(final String value)
    {
        namespace = value;
    }

    public String getCatalog()
    {
        return catalog;
    }

    public void setCatalog(final String value)
    {
        catalog = value;
    }

    public String getSchema()
    {
        return schema;
    }

    public void setSchema(final String value)
    {
        schema = value;
    }

    /**
     * The stored list is returned, so changes to it change this source.
     */
    public List<String> getTables()
    {
        return tables;
    }

    /**
     * Null becomes an empty list, so getTables never returns null. The given list itself is
     * stored, not a copy.
     */
    public void setTables(final List<String> tables)
    {
        this.tables = tables != null ? tables : new ArrayList<>();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(final boolean value)
    {
        enabled = value;
    }

    /** {@code true}, wenn der Server-Verweis nicht aufgeloest werden konnte. Nie gespeichert. */
    @JsonIgnore
    public boolean isUnresolved()
    {
        return unresolved;
    }

    @JsonIgnore
    public void setUnresolved(final boolean value)
    {
        unresolved = value;
    }

    /** {@code true}, wenn eine nicht leere Tabellen-Allowlist gesetzt ist. */
    @JsonIgnore
    public boolean hasTableAllowlist()
    {
        return tables != null && !tables.isEmpty();
    }

    public Kind getKind()
    {
        return kind;
    }

    /**
     * Null falls back to SERVER, so a source always has a kind.
     */
    public void setKind(final Kind value)
    {
        kind = value != null ? value : Kind.SERVER;
    }

    /** {@code true} bei Quellen der Art {@link Kind#CSV_FOLDER}. */
    @JsonIgnore
    public boolean isCsvSource()
    {
        // This is derived from kind. @JsonIgnore keeps it from being written as a field of its
        // own.
        return kind == Kind.CSV_FOLDER;
    }

    public String getCsvFolder()
    {
        return csvFolder;
    }

    public void setCsvFolder(final String value)
    {
        csvFolder = value;
    }

    public FileFormat getFileFormat()
    {
        return fileFormat;
    }

    /**
     * Null falls back to CSV.
     */
    public void setFileFormat(final FileFormat value)
    {
        fileFormat = value != null ? value : FileFormat.CSV;
    }

    public String getColumnTypes()
    {
        return columnTypes;
    }

    public void setColumnTypes(final String value)
    {
        columnTypes = value;
    }

    public Map<String, String> getTableColumnTypes()
    {
        return tableColumnTypes;
    }

    /**
     * Null becomes an empty map that keeps insertion order.
     */
    public void setTableColumnTypes(final Map<String, String> map)
    {
        tableColumnTypes = map != null ? map : new LinkedHashMap<>();
    }

    /**
     * Prueft einen Alias auf Zulaessigkeit (Bezeichnerregel, keine reservierten Woerter).
     *
     * @return {@code null}, wenn der Alias gueltig ist, sonst eine Fehlermeldung.
     */
    public static String validateAlias(final String alias)
    {
        // Checks run in this order, so null or empty gets its own message before the pattern is
        // tried.
        if (alias == null || alias.isEmpty())
        {
            return "Der Alias darf nicht leer sein.";
        }
        // One ASCII letter plus up to 62 letters, digits or underscores gives the 63-character
        // limit. Umlauts, hyphens and a leading digit or underscore fail.
        if (!ALIAS_PATTERN.matcher(alias).matches())
        {
            return "Der Alias '" + alias + "' ist kein gueltiger Bezeichner "
                    + "(erlaubt: Buchstabe, danach Buchstaben/Ziffern/Unterstrich, max. 63 Zeichen).";
        }
        // Reserved words are compared in upper case, so select and Metadata are rejected although
        // they match the pattern.
        if (RESERVED.contains(alias.toUpperCase(Locale.ROOT)))
        {
            return "Der Alias '" + alias + "' ist ein reserviertes Wort.";
        }
        return null;
    }

    /**
     * Prueft einen Ordner-/Dateipfad syntaktisch (nicht leer).
     *
     * @return {@code null}, wenn gueltig, sonst eine Fehlermeldung.
     */
    public static String validateCsvFolder(final String folder)
    {
        // isBlank also rejects paths made only of whitespace. Existence is not checked, so a model
        // whose folder has moved still loads.
        if (folder == null || folder.isBlank())
        {
            return "Der Ordner-/Dateipfad darf nicht leer sein.";
        }
        return null;
    }

    /**
     * Prueft einen Ordner-/Dateipfad syntaktisch und darauf, dass er existiert.
     *
     * @return die Fehlermeldung oder {@code null}, wenn der Pfad existiert.
     */
    public static String validateCsvFolderLive(final String folder)
    {
        final String error = validateCsvFolder(folder);
        if (error != null)
        {
            return error;
        }
        // Both a folder and a file pass. A relative path is resolved against the working
        // directory.
        if (!new File(folder).exists())
        {
            return "Der Pfad '" + folder + "' existiert nicht.";
        }
        return null;
    }
}
