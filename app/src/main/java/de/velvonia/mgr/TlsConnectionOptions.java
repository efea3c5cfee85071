package de.velvonia.mgr;

import de.velvonia.log.Log;
import de.melbedor.cachemonitor.config.Server;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates the per-server TLS option ({@link Server.TlsMode}) into the
 * connection properties of the supported JDBC drivers, and turns TLS failures
 * into advice for the user.
 *
 * <p>{@link Server.TlsMode#DRIVER_DEFAULT} applies nothing, so the driver's own
 * default stays in effect.
 *
 * @see Server.TlsMode
 */
public final class TlsConnectionOptions {

    private static final Log LOG = Log.get(TlsConnectionOptions.class);

    /** Microsoft SQL Server: {@code encrypt=true|false}. */
    public static final String MSSQL_ENCRYPT = "encrypt";

    /** Microsoft SQL Server: trust the server certificate without chain check. */
    public static final String MSSQL_TRUST_SERVER_CERTIFICATE = "trustServerCertificate";

    /** Microsoft SQL Server: expected host name in the certificate. */
    public static final String MSSQL_HOSTNAME_IN_CERTIFICATE = "hostNameInCertificate";

    /** Postgres: {@code sslmode=disable|require|verify-full}. */
    public static final String PG_SSLMODE = "sslmode";

    /** MariaDB: {@code sslMode=disable|trust|verify-full}. */
    public static final String MARIADB_SSLMODE = "sslMode";

    /** Trino: {@code SSL=true|false}. */
    public static final String TRINO_SSL = "SSL";

    /** Trino: {@code SSLVerification=FULL|NONE}. */
    public static final String TRINO_SSL_VERIFICATION = "SSLVerification";

    /** InterSystems IRIS / Cach&eacute;: the driver's own security level. */
    public static final String ISYS_SECURITY_LEVEL = "connection security level";

    /** InterSystems IRIS / Cach&eacute;: names a section of the SSL configuration file. */
    public static final String ISYS_SSL_CONFIG_NAME = "SSL configuration name";

    /** InterSystems: the security level that activates SSL/TLS. */
    public static final String ISYS_LEVEL_TLS = "10";

    /** InterSystems: the password level without TLS. */
    public static final String ISYS_LEVEL_PASSWORD = "0";

    /** Driver family, as derived from the JDBC URL prefix. */
    public enum Family {
        SQL_SERVER,
        POSTGRESQL,
        MARIADB,
        TRINO,
        INTERSYSTEMS,
        /**
         * The URL could not be mapped to a known family. The option is then
         * not applied - except for {@link Server.TlsMode#REQUIRED}, which
         * fails with an exception.
         */
        UNMAPPED
    }

    /** Host and port as the JDBC URL names them. */
    public record HostPort(String host, String port) {}

    // matches only jdbc:iris://host:port/namespace and jdbc:cache://host:port/namespace
    private static final Pattern INTERSYSTEMS_JDBC_URL =
            Pattern.compile("(?i)^jdbc:(?:iris|cache)://([^:/]+):(\\d+)/[^/?]+$");

    /**
     * Extracts host and port from an InterSystems JDBC URL.
     *
     * @param jdbcUrl a {@code jdbc:iris}/{@code jdbc:cache} URL
     * @return host and port, or {@code null} if the URL does not have the
     *         {@code //host:port/namespace} shape
     */
    public static HostPort hostPortOfInterSystemsJdbcUrl(final String jdbcUrl) {

        if (jdbcUrl == null) {
            return null;
        }

        final Matcher m = INTERSYSTEMS_JDBC_URL.matcher(jdbcUrl.trim());
        if (m.matches()) {
            return new HostPort(m.group(1), m.group(2));
        }
        return null;
    }

    private TlsConnectionOptions() {
        // NO-OP
    }

    /**
     * Determines the family of a JDBC URL.
     *
     * @param jdbcUrl the connection URL
     * @return the family
     */
    public static Family familyOfJdbcUrl(final String jdbcUrl) {

        if (jdbcUrl == null) {
            return Family.UNMAPPED;
        }

        // Lowercasing with Locale.ROOT keeps the prefix checks independent of the default locale,
        // so mixed-case URLs map the same way everywhere.
        final String url = jdbcUrl.trim().toLowerCase(Locale.ROOT);
        if (url.startsWith("jdbc:sqlserver")) {
            return Family.SQL_SERVER;
        }
        if (url.startsWith("jdbc:postgresql")) {
            return Family.POSTGRESQL;
        }
        if (url.startsWith("jdbc:mariadb")) {
            return Family.MARIADB;
        }
        if (url.startsWith("jdbc:trino")) {
            return Family.TRINO;
        }
        if (url.startsWith("jdbc:iris") || url.startsWith("jdbc:cache")) {
            return Family.INTERSYSTEMS;
        }
        return Family.UNMAPPED;
    }

    /**
     * Sets the driver properties that correspond to the server's TLS option.
     *
     * <p>The properties are modified in place. Overwriting an existing, different
     * value is logged as a warning.
     *
     * @param jdbcUrl the connection URL
     * @param server  the server whose {@link Server#getTlsMode()} is applied
     * @param props   the effective driver properties, modified in place
     * @throws SQLException if the option is {@link Server.TlsMode#REQUIRED}, but
     *                      no encryption property is known for the family of the URL
     */
    public static void applyJdbc(final String jdbcUrl, final Server server, final Properties props)
            throws SQLException {

        final Server.TlsMode mode = server.getTlsMode();
        // This returns before the family is looked at, so DRIVER_DEFAULT never throws, even for an
        // unmapped URL.
        if (mode == Server.TlsMode.DRIVER_DEFAULT) {
            LOG.debug("TLS-Option 'driver default' - es wird keine Verschluesselungseigenschaft gesetzt ({})",
                    familyOfJdbcUrl(jdbcUrl));
            return;
        }

        // Read for every family but only used when the mode encrypts; DISABLED ignores it.
        final boolean trustCert = server.isTlsTrustServerCertificate();

        switch (familyOfJdbcUrl(jdbcUrl)) {
            case SQL_SERVER: {
                // DISABLED sets only encrypt=false. Any trustServerCertificate or
                // hostNameInCertificate already in props is left as it is.
                if (mode == Server.TlsMode.DISABLED) {
                    put(props, MSSQL_ENCRYPT, "false");
                    break;
                }
                put(props, MSSQL_ENCRYPT, "true");
                put(props, MSSQL_TRUST_SERVER_CERTIFICATE, Boolean.toString(trustCert));
                // A blank host name counts as unset, so no empty hostNameInCertificate is ever
                // written.
                final String hostNameInCert = trimToNull(server.getTlsHostNameInCertificate());
                if (hostNameInCert != null) {
                    put(props, MSSQL_HOSTNAME_IN_CERTIFICATE, hostNameInCert);
                }
                break;
            }
            case POSTGRESQL:
                // Trusting the certificate maps to "require", which encrypts without checking the
                // chain or host. Otherwise "verify-full" checks both.
                put(props, PG_SSLMODE, mode == Server.TlsMode.DISABLED
                        ? "disable" : (trustCert ? "require" : "verify-full"));
                break;
            case MARIADB:
                put(props, MARIADB_SSLMODE, mode == Server.TlsMode.DISABLED
                        ? "disable" : (trustCert ? "trust" : "verify-full"));
                break;
            case TRINO:
                if (mode == Server.TlsMode.DISABLED) {
                    put(props, TRINO_SSL, "false");
                    break;
                }
                put(props, TRINO_SSL, "true");
                // Trusting the certificate turns verification off completely (NONE), not just the
                // host check.
                put(props, TRINO_SSL_VERIFICATION, trustCert ? "NONE" : "FULL");
                break;
            case INTERSYSTEMS:
                // This reads the mode again from the server. The InterSystems mapping has no trust
                // property, so trustCert is not used here.
                applyInterSystems(server, props);
                break;
            default:
                // The default branch covers UNMAPPED. Only REQUIRED fails hard; any other mode is
                // logged and the driver default stays.
                if (mode == Server.TlsMode.REQUIRED) {
                    throw new SQLException("SQL Data Lens cannot switch on TLS for this driver: "
                            + "it has no known encryption property. Set the driver's own TLS parameter in "
                            + "the JDBC URL or on the 'Properties' tab of the connection dialog "
                            + "and put the TLS option back to 'Use the driver default'.");
                }
                LOG.info("TLS-Option 'disabled' hat fuer diesen Treiber keine bekannte Eigenschaft - "
                        + "es bleibt bei der Treibervorgabe.");
                break;
        }
    }

    /**
     * Maps the option onto the properties of the InterSystems drivers: the
     * {@value #ISYS_SECURITY_LEVEL} and, if configured, the
     * {@value #ISYS_SSL_CONFIG_NAME}.
     *
     * @param server the server whose {@link Server#getTlsMode()} is applied
     * @param props the effective driver properties, modified in place
     */
    public static void applyInterSystems(final Server server, final Properties props) {

        final Server.TlsMode mode = server.getTlsMode();
        if (mode == Server.TlsMode.DRIVER_DEFAULT) {
            LOG.debug("TLS-Option 'driver default' - es wird keine Verschluesselungseigenschaft gesetzt (InterSystems)");
            return;
        }

        if (mode == Server.TlsMode.DISABLED) {
            put(props, ISYS_SECURITY_LEVEL, ISYS_LEVEL_PASSWORD);
            return;
        }

        // Level 10 is set even without a configuration name. The driver then has no section to
        // read TLS settings from.
        put(props, ISYS_SECURITY_LEVEL, ISYS_LEVEL_TLS);
        final String configName = trimToNull(server.getTlsConfigName());
        if (configName != null) {
            put(props, ISYS_SSL_CONFIG_NAME, configName);
        }
        // The flag has no effect here apart from this warning; trust comes only from the named
        // section of the SSL configuration file.
        if (server.isTlsTrustServerCertificate()) {
            // the InterSystems drivers have no property for trusting the server certificate
            LOG.warn("Die Option 'trust the server certificate' hat bei den InterSystems-Treibern "
                    + "keine Entsprechung und bleibt ohne Wirkung. Vertrauensstellung und Hostnamenspruefung "
                    + "stehen im Abschnitt '{}' der Datei aus der Systemeigenschaft com.intersystems.SSLConfigFile.",
                    configName == null ? "<keine SSL-Konfiguration angegeben>" : configName);
        }
    }

    /**
     * Turns a TLS failure into a hint for the user.
     *
     * <p>The detection is a loose heuristic over the exception chain.
     *
     * @param server the server in question (&rarr; may be {@code null})
     * @param interSystems whether the hint is for an InterSystems driver
     * @param fault the exception to be explained
     * @return multi-sentence advice, or {@code null} if the failure does not look
     *         like a TLS problem and TLS is not required
     */
    public static String failureAdvice(final Server server, final boolean interSystems, final Throwable fault) {

        // A null server counts as driver default, so it gets advice only when the failure itself
        // looks like TLS.
        final Server.TlsMode mode = server == null ? Server.TlsMode.DRIVER_DEFAULT : server.getTlsMode();
        final boolean looksLikeTls = mentionsTls(fault);

        // With REQUIRED, advice is always returned, even when the exception shows no TLS markers.
        if (!looksLikeTls && mode != Server.TlsMode.REQUIRED) {
            return null;
        }

        final StringBuilder advice = new StringBuilder();
        advice.append(mode == Server.TlsMode.REQUIRED
                ? "The encrypted connection could not be established. "
                : "This looks like a TLS problem. ");

        if (interSystems) {
            advice.append("Check that the InterSystems superserver is configured for TLS and that the ")
                  .append("'SSL configuration name' of this connection names a section in the SSL configuration file ")
                  .append("set under Tools > Settings > InterSystems IRIS / Caché > TLS ")
                  .append("(system property com.intersystems.SSLConfigFile). ")
                  .append("If the server uses a self-signed certificate, that section also needs a trust store ")
                  .append("containing it - the driver reports a failed chain check and a mismatched host name ")
                  .append("with the same message, so both are worth checking. ");
        } else {
            advice.append("In the connection dialog, tab 'TLS', you can switch to 'Encrypted, trust the server certificate' ")
                  .append("if the server uses a self-signed certificate, or to 'No encryption' if this server ")
                  .append("does not offer TLS. ");
        }

        if (mode == Server.TlsMode.DRIVER_DEFAULT) {
            advice.append("Note that this connection uses the driver's own default: since version 4.01 ")
                  .append("SQL Data Lens no longer switches encryption off behind your back, and the Microsoft SQL ")
                  .append("Server driver encrypts by default. ");
        }

        // Each appended sentence ends with a space; trim removes the trailing one.
        return advice.toString().trim();
    }

    private static boolean mentionsTls(final Throwable fault) {

        Throwable t = fault;
        int depth = 0;
        // The depth cap of 20 bounds the walk. The self-cause check below only catches a direct
        // loop, so longer cause cycles end here.
        while (t != null && depth < 20) {
            final String type = t.getClass().getName();
            // Matching on the package prefix also catches subclasses in those packages, such as
            // SSLHandshakeException or CertificateException.
            if (type.startsWith("javax.net.ssl.") || type.startsWith("java.security.cert.")) {
                return true;
            }
            final String message = t.getMessage();
            if (message != null) {
                final String m = message.toLowerCase(Locale.ROOT);
                // Plain substring checks, so any message containing for example "ssl" or "encrypt"
                // counts, including false positives.
                if (m.contains("ssl") || m.contains("tls") || m.contains("certificate")
                        || m.contains("handshake") || m.contains("pkix") || m.contains("encrypt")) {
                    return true;
                }
            }
            if (t == t.getCause()) {
                break;
            }
            t = t.getCause();
            depth++;
        }
        return false;
    }

    /**
     * Sets the property and logs a warning if it overwrites a different
     * existing value.
     */
    private static void put(final Properties props, final String key, final String value) {

        // Properties.get ignores the defaults table, so a value that comes only from defaults is
        // replaced without a warning. Writing the same value again logs nothing.
        final Object existing = props.get(key);
        if (existing != null && !value.equals(existing)) {
            LOG.warn("Die TLS-Option dieser Verbindung ueberschreibt die Eigenschaft '{}': '{}' -> '{}'",
                    key, existing, value);
        }
        props.setProperty(key, value);
    }

    private static String trimToNull(final String value) {

        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        // A blank string becomes null, so callers treat "  " like an unset option.
        return trimmed.isEmpty() ? null : trimmed;
    }
}
