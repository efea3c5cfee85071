package de.velvonia.mgr;

import de.melbedor.cachemonitor.config.Server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns ADO.NET style SQL Server connection strings into the "jdbc:sqlserver://host:port;..." URL the JDBC
 * driver needs.
 *
 * <pre>
 * Server=tcp:myserver.database.windows.net,1433;Initial Catalog=mydb;User ID=me;Password=s3cret
 * </pre>
 *
 * becomes
 *
 * <pre>
 * jdbc:sqlserver://myserver.database.windows.net:1433;databaseName=mydb
 * </pre> User and password are split out into their own fields; the password is never put into the URL.
 */
public final class ConnectionStringParser {

    private static final Set<String> SERVER_KEYS = Set.of("server", "servername", "datasource", "addr", "address",
            "networkaddress", "host");
    private static final Set<String> DATABASE_KEYS = Set.of("database", "databasename", "initialcatalog");
    private static final Set<String> USER_KEYS = Set.of("user", "userid", "uid", "username");
    private static final Set<String> PASSWORD_KEYS = Set.of("password", "pwd");
    private static final Set<String> DROPPED_KEYS = Set.of("accesstoken", "driver", "persistsecurityinfo",
            "multipleactiveresultsets", "multisubnetfailover", "connectiontimeout", "connecttimeout",
            "columnencryptionsetting", "authentication");

    /**
     * Fragments that mark a password value as a placeholder rather than a real password.
     */
    private static final List<String> PLACEHOLDER_PASSWORDS = List.of("{your_password", "{your password", "<password", "your_password_here",
            "{password");

    /**
     * Parses the string. Accepts both the ADO.NET key names ("Server=", "Initial Catalog=", "User ID=", "Pwd=") and
     * the JDBC ones ("databaseName=", "address="), as well as a "jdbc:sqlserver://" URL. Values may be wrapped in
     * braces or quotes - they are stripped. A password is split off into its own field, not an error.
     *
     * @throws IllegalArgumentException when the string is null or blank, or when there is no server name at all
     */
    public static ParsedConnection parse(String connectionString) {
        if (connectionString == null || connectionString.trim().isEmpty()) {
            throw new IllegalArgumentException("There is no connection string to read.");
        }
        String remainder = connectionString.trim();
        List<String> warnings = new ArrayList<>();
        String hostPart = null;
        // A JDBC URL carries its host before the first ';'; what follows is parsed as name=value pairs
        // like any other connection string.
        String lower = remainder.toLowerCase(Locale.ROOT);
        if (lower.startsWith("jdbc:sqlserver://")) {
            int afterHost = 17;
            String rest = remainder.substring(afterHost);
            int sep = rest.indexOf(';');
            hostPart = sep < 0 ? rest : rest.substring(0, sep);
            remainder = sep < 0 ? "" : rest.substring(sep + 1);
            // A URL with nothing before the first ';' counts as having no host, so a server key
            // among its parameters can still supply one.
            if (hostPart.trim().isEmpty()) {
                hostPart = null;
            }
        }

        Map<String, String> extras = new LinkedHashMap<>();
        String database = null;
        String user = null;
        String password = null;
        String server = null;

        for (String pair : splitParameters(remainder)) {
            int eq = pair.indexOf('=');
            // eq == 0 means an empty name such as "=x". It and a part without '=' are both
            // reported and skipped instead of failing the parse.
            if (eq <= 0) {
                warnings.add("Ignored '" + pair.trim() + "': it is not a name=value pair.");
                continue;
            }
            String rawKey = pair.substring(0, eq).trim();
            // Keys are compared without case, spaces, '_' or '-', so "Initial Catalog",
            // "initial_catalog" and "InitialCatalog" all match "initialcatalog".
            String key = normalizeKey(rawKey);
            String value = unquote(pair.substring(eq + 1).trim());
            if (SERVER_KEYS.contains(key)) {
                // When a key repeats, the last value wins for server, database, user and password.
                server = value;
            } else if (DATABASE_KEYS.contains(key)) {
                database = value;
            } else if (USER_KEYS.contains(key)) {
                user = value;
            } else if (PASSWORD_KEYS.contains(key)) {
                String candidate = value;
                String candidateLower = pair.substring(eq + 1).trim().toLowerCase(Locale.ROOT);
                // This is a substring match on the lowercased value as written, braces included. A placeholder
                // leaves any password read earlier in place.
                boolean placeholder = PLACEHOLDER_PASSWORDS.stream().anyMatch(candidateLower::contains);
                if (placeholder) {
                    warnings.add("The connection string carries a placeholder instead of a password - type the real password into the password field.");
                    continue;
                }
                // An empty password is ignored, so it neither clears an earlier one nor adds a
                // warning.
                if (!candidate.isEmpty()) {
                    password = candidate;
                    warnings.add("The password was moved into the password field; it is not kept in the URL.");
                }
            } else if (DROPPED_KEYS.contains(key)) {
                if ("accesstoken".equals(key)) {
                    warnings.add("An access token in the connection string was dropped on purpose. "
                            + "Paste it into the 'Access token' field instead - a token lives about an hour and is never written to disk.");
                } else {
                    warnings.add("Dropped '" + rawKey + "': it has no equivalent for the JDBC driver.");
                }
            } else {
                // Unknown keys go into the URL with their original spelling. A repeated key keeps
                // the position where it first appeared but takes its last value.
                extras.put(rawKey, value);
            }
        }

        // The host of a JDBC URL wins over a server key in its parameters.
        if (hostPart != null) {
            server = hostPart;
        }
        if (server == null || server.trim().isEmpty()) {
            throw new IllegalArgumentException("No server name found in this connection string. "
                    + "Expected either 'jdbc:sqlserver://<server>' or 'Server=tcp:<server>,1433'.");
        }

        String hostAndPort = server.trim();
        // The "tcp:" prefix is matched in any case and removed before host and port are split.
        if (hostAndPort.toLowerCase(Locale.ROOT).startsWith("tcp:")) {
            hostAndPort = hostAndPort.substring(4).trim();
        }
        String host;
        String port;
        int comma = hostAndPort.indexOf(',');
        // ADO.NET puts the port after a comma ("host,1433"). A leading comma is not taken as a
        // separator. "h,abc" gives host "h" and no port.
        if (comma > 0) {
            host = hostAndPort.substring(0, comma).trim();
            port = parsePort(hostAndPort.substring(comma + 1));
        } else {
            int colon = hostAndPort.lastIndexOf(':');
            // Only digits after the last ':' count as a port; a bracketed IPv6 address ending in ']' has none.
            if (colon > 0 && !hostAndPort.endsWith("]")
                    && (port = parsePort(hostAndPort.substring(colon + 1))) != null) {
                // "h:1433" gives host "h" and port "1433". "h:abc" keeps the whole string as the
                // host, and "[::1]:1433" gives host "[::1]".
                host = hostAndPort.substring(0, colon).trim();
            } else {
                host = hostAndPort;
                port = null;
            }
        }

        // User and password are never appended. Database and extra values containing ';' go in braced.
        StringBuilder jdbcUrl = new StringBuilder("jdbc:sqlserver://").append(host);
        if (port != null) {
            jdbcUrl.append(':').append(port);
        }
        if (database != null && !database.isEmpty()) {
            jdbcUrl.append(";databaseName=").append(braceIfNeeded(database));
        }
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            jdbcUrl.append(';').append(extra.getKey()).append('=').append(braceIfNeeded(extra.getValue()));
        }

        // The cloud service is told apart by the host name suffix.
        Server.CloudTarget cloudTarget;
        if (host != null) {
            String hostLower = host.toLowerCase(Locale.ROOT);
            if (hostLower.endsWith(".datawarehouse.fabric.microsoft.com")
                    || hostLower.endsWith(".datawarehouse.pbidedicated.windows.net")) {
                cloudTarget = Server.CloudTarget.FABRIC_WAREHOUSE;
            } else if (hostLower.endsWith(".database.fabric.microsoft.com")) {
                cloudTarget = Server.CloudTarget.FABRIC_SQL_DATABASE;
            } else if (hostLower.endsWith(".database.windows.net") || hostLower.endsWith(".database.usgovcloudapi.net")
                    || hostLower.endsWith(".database.chinacloudapi.cn")) {
                // Five or more dot-separated labels count as a managed instance:
                // "mi.abc123.database.windows.net" has 5 and "srv.database.windows.net" has 4.
                cloudTarget = hostLower.split("\\.").length >= 5 ? Server.CloudTarget.AZURE_SQL_MANAGED_INSTANCE
                        : Server.CloudTarget.AZURE_SQL_DATABASE;
            } else {
                cloudTarget = Server.CloudTarget.NONE;
            }
        } else {
            cloudTarget = Server.CloudTarget.NONE;
        }

        // The user is trimmed and a blank user becomes null. The password is passed on as given,
        // and warnings become an unmodifiable copy.
        return new ParsedConnection(jdbcUrl.toString(), host, port, database,
                user == null || user.trim().isEmpty() ? null : user.trim(), password, cloudTarget, List.copyOf(warnings));
    }

    /**
     * Extracts the value of a database or catalog name key from a connection string ("databaseName =", "Initial Catalog=" ,
     * ...), or null when there is none.
     */
    public static String getDatabaseName(String rawConnectionString) {
        if (rawConnectionString == null) {
            return null;
        }
        // The limit -1 keeps empty parts. The first database key found wins here, while parse
        // takes the last one.
        for (String pair : rawConnectionString.split(";", -1)) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = normalizeKey(pair.substring(0, eq).trim());
            if (DATABASE_KEYS.contains(key)) {
                String value = unquote(pair.substring(eq + 1).trim());
                // An empty value counts as no database name.
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    /**
     * Replaces the database or catalog name inside a connection string, keeping every other
     * part as the user wrote it. The name is always written as "databaseName".
     * Pass null or a blank name to strip it.
     */
    public static String withDatabaseName(String rawConnectionString, String database) {
        if (rawConnectionString == null) {
            return null;
        }
        String name = database == null ? "" : database.trim();
        List<String> pairs = new ArrayList<>();
        boolean replaced = false;
        // The limit -1 keeps a trailing empty chunk, so a trailing ';' survives the join when
        // nothing is removed.
        for (String pair : rawConnectionString.split(";", -1)) {
            int eq = pair.indexOf('=');
            String key = eq > 0 ? normalizeKey(pair.substring(0, eq).trim()) : null;
            // Every database key is removed, whatever its spelling, so no duplicate can remain
            // next to the new name.
            if (key != null && DATABASE_KEYS.contains(key)) {
                replaced = true;
                continue;
            }
            pairs.add(pair);
        }
        // Dropping the name out of a trailing ';' leaves an empty chunk behind - remove it, so there
        // is no ';;' and so appending below does not add a second separator.
        if (replaced && !pairs.isEmpty() && pairs.get(pairs.size() - 1).isEmpty()) {
            pairs.remove(pairs.size() - 1);
        }
        // Example: "Server=h;Database=x;" with "y" leaves ["Server=h", ""], the empty chunk is
        // dropped, and the result is "Server=h;databaseName=y;".
        String result = String.join(";", pairs);
        if (name.isEmpty()) {
            return result;
        }
        // Whenever a name is written, the result ends with exactly one ';'.
        if (result.endsWith(";")) {
            return result + "databaseName=" + name + ";";
        }
        return result + ";databaseName=" + name + ";";
    }

    /** Splits at ';' outside braces; blank parts are left out. */
    private static List<String> splitParameters(String parameters) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inBraces = false;
        // A ';' between '{' and '}' stays in the value, so "Pwd={a;b}" is one part. Braces are not
        // counted for nesting, and the first '}' ends the braced span.
        for (int i = 0; i < parameters.length(); i++) {
            char c = parameters.charAt(i);
            if (c == '{') {
                inBraces = true;
            } else if (c == '}') {
                inBraces = false;
            }
            if (c == ';' && !inBraces) {
                addIfNotBlank(parts, current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The text after the last ';' is added here. Blank parts are dropped, so "a=1;;b=2" yields
        // two parts.
        addIfNotBlank(parts, current.toString());
        return parts;
    }

    /** @return the trimmed port, or null unless it is a non-empty run of digits. */
    private static String parsePort(String portPart) {
        String port = portPart.trim();
        if (port.isEmpty()) {
            return null;
        }
        for (int i = 0; i < port.length(); i++) {
            if (!Character.isDigit(port.charAt(i))) {
                return null;
            }
        }
        return port;
    }

    /** Wraps a value containing ';' in braces, doubling any '}' inside, so it stays one URL property. */
    private static String braceIfNeeded(String value) {
        return value.indexOf(';') >= 0 ? "{" + value.replace("}", "}}") + "}" : value;
    }

    private static void addIfNotBlank(List<String> parameters, String candidate) {
        if (!candidate.trim().isEmpty()) {
            parameters.add(candidate.trim());
        }
    }

    /**
     * Spaces, '_' and '-' are removed and every other character is lowercased. Example: "User_ID"
     * becomes "userid".
     */
    private static String normalizeKey(String rawKey) {
        StringBuilder normalized = new StringBuilder(rawKey.length());
        for (int i = 0; i < rawKey.length(); i++) {
            char c = rawKey.charAt(i);
            if (c != ' ' && c != '_' && c != '-') {
                normalized.append(Character.toLowerCase(c));
            }
        }
        return normalized.toString();
    }

    /**
     * Strips one pair of surrounding braces, single quotes or double quotes.
     */
    private static String unquote(String value) {
        String trimmed = value.trim();
        if (trimmed.length() >= 2) {
            char first = trimmed.charAt(0);
            char last = trimmed.charAt(trimmed.length() - 1);
            // Only matching pairs are stripped, and the inside is trimmed again. "{ x }" becomes
            // "x", while "{x'" is left as is.
            if (first == '{' && last == '}' || first == '\'' && last == '\'' || first == '"' && last == '"') {
                return trimmed.substring(1, trimmed.length() - 1).trim();
            }
        }
        return trimmed;
    }
}
