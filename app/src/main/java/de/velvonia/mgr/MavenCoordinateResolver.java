package de.velvonia.mgr;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Derives the Maven coordinate of a freshly scanned driver from the scheme it was found under and
 * the jar files it brought along.
 *
 * <p>Only schemes in a fixed table are mapped, and the jar file name has to start with the
 * artifact id of that table entry; anything else yields no coordinate.
 */
public final class MavenCoordinateResolver {

    /**
     * Coordinate used for every scheme starting with {@code drv_iris}.
     */
    private static final MavenArtifact intersystemsCoordinate = new MavenArtifact("com.intersystems",
        "intersystems-jdbc");

    /**
     * Platform suffixes that are stripped from the end of the version part of a file name.
     */
    private static final Set<String> classifierSuffixes = Set.of(
        "_win64", "_win32", "_win_x86_64",
        "-windows_amd64", "-windows_x86", "-linux_amd64", "-linux_amd64_musl", "-osx_amd64", "-osx_arm64");

    /**
     * The keys are lower case because the lookup lower-cases the scheme modifier. A mixed-case key
     * would never match.
     */
    private static final Map<String, MavenArtifact>
        jdbcCoordinates = Map.ofEntries(
            Map.entry("jdbc.postgresql", new MavenArtifact("org.postgresql", "postgresql")),
            Map.entry("jdbc.mariadb", new MavenArtifact("org.mariadb.jdbc", "mariadb-java-client")),
            // SQL Server, Azure SQL and Fabric share one artifact.
            Map.entry("jdbc.sqlsrv", new MavenArtifact("com.microsoft.sqlserver", "mssql-jdbc")),
            Map.entry("jdbc.azure", new MavenArtifact("com.microsoft.sqlserver", "mssql-jdbc")),
            Map.entry("jdbc.fabric", new MavenArtifact("com.microsoft.sqlserver", "mssql-jdbc")),
            Map.entry("jdbc.h2_v2", new MavenArtifact("com.h2database", "h2")),
            Map.entry("jdbc.duckdb", new MavenArtifact("org.duckdb", "duckdb_jdbc")),
            Map.entry("jdbc.trino", new MavenArtifact("io.trino", "trino-jdbc")),
            Map.entry("jdbc.firebird", new MavenArtifact("org.firebirdsql.jdbc", "jaybird")),
            Map.entry("jdbc.sqllite", new MavenArtifact("org.xerial", "sqlite-jdbc")),
            Map.entry("jdbc.jtds", new MavenArtifact("net.sourceforge.jtds", "jtds")));

    /**
     * The coordinate to offer for a freshly scanned driver, or empty if it cannot be derived.
     *
     * @param schemeModifier the scheme modifier of the vendor, e.g. {@code jdbc.postgresql} — all
     *                       IRIS variants show up as {@code drv_iris.*}
     * @param jarFiles       the jar file names of the directory, with or without path
     */
    public static Optional<Artifact> findCoordinate(String schemeModifier, Iterable<String> jarFiles) {
        // The drv_iris prefix is tested first and without regard to case. Every IRIS variant maps
        // to the same coordinate, whatever follows the prefix.
        Optional<MavenArtifact> artifact = schemeModifier == null
            ? Optional.empty()
            : schemeModifier.toLowerCase(Locale.ROOT).startsWith("drv_iris")
                ? Optional.of(intersystemsCoordinate)
                : Optional.ofNullable(jdbcCoordinates.get(schemeModifier.toLowerCase(Locale.ROOT)));
        if (artifact.isEmpty() || jarFiles == null) {
            return Optional.empty();
        }
        // The first jar whose name yields a non-null result wins; the remaining jars are ignored.
        for (String jarFile : jarFiles) {
            String fileName = jarFile == null ? null
                : jarFile.substring(Math.max(jarFile.lastIndexOf('/'), jarFile.lastIndexOf('\\')) + 1).trim();
            String version = versionOf(fileName, artifact.get().artifactId());
            if (version != null) {
                return Optional.of(new Artifact(artifact.get().groupId(), artifact.get().artifactId(), version, null));
            }
        }
        return Optional.empty();
    }

    /**
     * The part of a {@code .jar} file name after {@code <artifactId>-}, without a known platform
     * suffix, or {@code null} if the name does not match or nothing is left.
     *
     * @param artifactId the base artifact id ({@code "h2"})
     */
    static String versionOf(String fileName, String artifactId) {
        if (fileName == null || artifactId == null || !fileName.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            return null;
        }
        String base = fileName.substring(0, fileName.length() - ".jar".length());
        String prefix = artifactId + "-";
        // The prefix is matched without regard to case and must be followed by at least one
        // character. "h2-.jar" yields null.
        if (base.length() <= prefix.length() || !base.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return null;
        }
        String rest = base.substring(prefix.length());
        String lowerRest = rest.toLowerCase(Locale.ROOT);
        // No suffix in the set ends with another one, so at most one can match and the iteration
        // order of Set.of does not matter. Matching uses the lower-case copy while the original
        // case is kept. For example, "duckdb_jdbc-1.1.3-osx_arm64.jar" yields "1.1.3".
        for (String suffix : classifierSuffixes) {
            if (lowerRest.endsWith(suffix)) {
                rest = rest.substring(0, rest.length() - suffix.length());
                break;
            }
        }
        // A name that consists only of a suffix, such as "h2-_win64.jar", leaves an empty string
        // and yields null.
        return rest.isBlank() ? null : rest;
    }
}
