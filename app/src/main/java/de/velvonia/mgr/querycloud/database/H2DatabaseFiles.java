package de.velvonia.mgr.querycloud.database;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Findet und listet die Dateien einer H2-Datenbank auf Dateiebene.
 */
public final class H2DatabaseFiles
{
    /** Endungen der eigentlichen Datenbankdateien, in Suchreihenfolge. */
    private static final List<String> MAIN_SUFFIXES = List.of(".mv.db", ".h2.db");

    /** Alle bekannten H2-Dateiendungen - auch Hilfsdateien wie {@code .lock.db} oder {@code .trace.db}. */
    private static final List<String> ALL_SUFFIXES = List.of(".mv.db", ".h2.db", ".trace.db", ".lock.db");

    /**
     * Sucht die H2-Datenbankdatei zu einem Namen in einem Ordner.
     *
     * @param folder der Ordner; darf {@code null} sein
     * @param name   der Datenbankname, ohne Endung
     * @return die gefundene Datei oder {@code null}, wenn es keine gibt
     */
    public static File findDatabaseFile(final File folder, final String name)
    {
        if (folder == null)
        {
            return null;
        }
        // .mv.db is tried before .h2.db, so if both files exist the .mv.db file wins. A folder
        // with neither file gives null.
        for (final String suffix : MAIN_SUFFIXES)
        {
            final File candidate = new File(folder, name + suffix);
            if (candidate.isFile())
            {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Listet die uebergebene Datei und alle vorhandenen H2-Dateien mit demselben Basisnamen
     * im selben Ordner auf.
     *
     * @param file eine H2-Datei; darf {@code null} sein
     * @return die uebergebene Datei zuerst, danach die weiteren vorhandenen H2-Dateien;
     *         leer bei {@code null}
     */
    public static List<File> listDatabaseFiles(final File file)
    {
        // A new mutable list is returned each time. It is empty for null input.
        final List<File> files = new ArrayList<>();
        if (file == null)
        {
            return files;
        }
        files.add(file);

        // Basisname ohne Endung: Cachemonitor.mv.db -> Cachemonitor
        final String name     = file.getName();
        final String lowerCase = name.toLowerCase(Locale.ROOT);
        String       base     = name;
        // Suffixes match case-insensitively but are cut from the original name, so Data.MV.DB
        // gives the base Data. A name with no known suffix stays whole as the base.
        for (final String suffix : ALL_SUFFIXES)
        {
            if (lowerCase.endsWith(suffix))
            {
                base = name.substring(0, name.length() - suffix.length());
                break;
            }
        }

        for (final String suffix : ALL_SUFFIXES)
        {
            final File candidate = new File(file.getParentFile(), base + suffix);
            // File.equals compares paths, so the passed file is not added a second time when its
            // candidate path matches. It stays first in the list.
            if (candidate.isFile() && !files.contains(candidate))
            {
                files.add(candidate);
            }
        }
        return files;
    }
}
