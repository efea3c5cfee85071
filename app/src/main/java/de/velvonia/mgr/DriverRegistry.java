/*
 * Builds a fixed, case-insensitive table of driver entries once, when the class is initialized,
 * and answers lookups by id from it. The static block registers each entry through register, which
 * uses the lowercased id as the key. findDriver lowercases its argument the same way, so both
 * sides agree.
 */
package de.velvonia.mgr;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class DriverRegistry
{
    private static final Map<String, DriverEntry> drivers;

    static 
    {
        // Assigned before any register call, since register writes into it; the linked map keeps
        // registration order.
        drivers = new LinkedHashMap<>();

        register(new DriverEntry(
            "jdbc.trino",
            "Trino", 
            "483", 
            "trino-jdbc-483.jar", 
            "https://repo1.maven.org/maven2/io/trino/trino-jdbc/483/trino-jdbc-483.jar",
            "518062369fdfa937b35f11aa45276daa31cccaaad3c8c05eb51e674e23a419e3", 
            10436748L, 
            "Apache License 2.0", 
            "https://trino.io/docs/current/client/jdbc.html", 
            DownloadMode.AUTO_DOWNLOAD
        ));

        register(new DriverEntry(
            "jdbc.databricks",
            "Databricks",
            "vendor download",
            "DatabricksJDBC42.jar",
            null, // Manual/no direct Maven central package
            null,
            0,
            "Databricks JDBC Driver License Agreement (acceptance required on the vendor page)" ,
            "https://www.databricks.com/spark/jdbc-drivers-download",
            DownloadMode.MANUAL_DOWNLOAD
        ));

        register(new DriverEntry(
          "jdbc.firebird",
          "Firebird (Jaybird)",
          "6.0.6",
          "jaybird-6.0.6.jar",
          "https://repo1.maven.org/maven2/org/firebirdsql/jdbc/jaybird/6.0.6/jaybird-6.0.6.jar",
          "b051a1609ec64d0e9609c5bc47d82a2857b60dce47bcef22601842d0c24423d1",
          1603780,
          "GNU Lesser General Public License + Modified BSD (3-clause) License",
          "https://www.firebirdsql.org/en/devel-jdbc-driver/",
            DownloadMode.AUTO_DOWNLOAD
        ));

        register(new DriverEntry(
            "jdbc.sqllite", 
            "SQLite (sqlite-jdbc)",
            "3.53.4.0", 
            "sqlite-jdbc-3.53.4.0.jar",
            "https://repo1.maven.org/maven2/org/xerial/sqlite-jdbc/3.53.4.0/sqlite-jdbc-3.53.4.0.jar",
            "bcb1f51e36f940867e83342f9efbf5968ac44a6bef4d397bb4af7b17b45cd2fb",
            12002370, 
            "Apache License 2.0", 
            "https://github.com/xerial/sqlite-jdbc",
            DownloadMode.AUTO_DOWNLOAD
            ));

        // This id differs in form from the others; lookups must use it exactly as written, up to
        // letter case.
        register(new DriverEntry(
            "drv_iris.2026.2", 
            "InterSystems IRIS JDBC Driver", 
            "3.11.0",
            "intersystems-jdbc-3.11.0.jar",
            "https://repo1.maven.org/maven2/com/intersystems/intersystems-jdbc/3.11.0/intersystems-jdbc-3.11.0.jar",
            "08469804eadbfe62f8139b42cd81af814180300f006d5132dd1ab11c8f9d80ce",
            607851,
            "InterSystems External Redistribution Terms of Use (IERTU)",
            "https://www.intersystems.com/IERTU/",
            DownloadMode.AUTO_DOWNLOAD
            ));
    }

    /**
     * Only called from the static block, so the map is written once at class initialization and
     * afterwards only read.
     */
    private static void register(final DriverEntry entry)
    {
        // The root locale keeps the lowercasing independent of the default locale. A later entry
        // whose id matches an earlier one in any case replaces it but keeps the earlier position.
        drivers.put(entry.getId().toLowerCase(Locale.ROOT), entry);
    }

    public static Optional<DriverEntry> findDriver(final String id)
    {
        // A null id yields empty rather than failing in toLowerCase.
        if (id == null) return Optional.empty();
        // For example "JDBC.TRINO" becomes "jdbc.trino" and finds the first entry; an unregistered
        // id yields empty.
        return Optional.ofNullable(drivers.get(id.toLowerCase(Locale.ROOT)));
    }
}
