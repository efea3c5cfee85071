package de.velvonia.mgr;

import de.melbedor.cachemonitor.config.Server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads a connection string of {@code Key=Value} pairs, or a JDBC URL, into
 * a JDBC URL, a host, a port, a database and two credentials.
 *
 * <p>
 * The mapping is strict on purpose: everything that has an equivalent on the
 * JDBC side drops into the matching field, everything that has not is
 * followed by a note. Nothing disappears silently - in particular an
 * {@code AccessToken}.
 *
 * <p>
 * The user name and the password travel back as field values and NEVER into
 * the URL.
 */
public final class ConnectionStringParser
{

    /**
     * Keys are compared after normalizeKey, so the entries are lowercase and free of spaces, '_'
     * and '-'. "Data Source" and "data_source" both match "datasource".
     */
    private static final Set<String> SERVER_KEYS = Set.of("server", "servername", "datasource",
        "addr", "address", "networkaddress", "host");
    private static final Set<String> DATABASE_KEYS = Set.of("database", "databasename", "initialcatalog");
    private static final Set<String> USER_KEYS = Set.of("user", "userid", "uid", "username");
    private static final Set<String> PASSWORD_KEYS = Set.of("password", "pwd");

    // Keys that are dropped with a note instead of being copied into the URL.
    private static final Set<String> UNSUPPORTED_KEYS = Set.of("accesstoken", "driver",
        "persistsecurityinfo", "multipleactiveresultsets", "multisubnetfailover",
        "connectiontimeout", "connecttimeout", "columnencryptionsetting", "authentication");

    // Placeholder texts that stand in for a password - clearly not a password.
    private static final List<String> PLACEHOLDERS = List.of("{your_password", "{your password",
        "<password", "your_password_here", "{password");

    /**
     * Parses a connection string.
     *
     * @param connectionString anything from "jdbc:sqlserver://host:port;..."
     *            up to a bare "Server=tcp:host,port;Database=...;..."
     * @return the suggestion to be filled in - host, database, credentials and
     *         cloud target, plus the notes for all things that did not make it
     * @throws IllegalArgumentException when the string is empty or there is
     *             no server name in it
     */
    public static ParsedConnection parse(String connectionString)
    {
        // Null, empty and whitespace-only input all fail here.
        if (connectionString == null || connectionString.trim().isEmpty())
        {
            throw new IllegalArgumentException("There is no connection string to read.");
        }

        String raw = connectionString.trim();
        List<String> notes = new ArrayList<>();
        String server = null;

        // 1. A JDBC URL already has the driver form - the part after its
        //    first ';' is read as a list of pairs.
        String rest = raw;
        if (raw.toLowerCase(Locale.ROOT).startsWith("jdbc:sqlserver://"))
        {
            // The scheme is matched case-insensitively; cutting by its length works for any case.
            String afterScheme = raw.substring("jdbc:sqlserver://".length());
            int firstSemicolon = afterScheme.indexOf(';');
            server = firstSemicolon < 0 ? afterScheme : afterScheme.substring(0, firstSemicolon);
            rest = firstSemicolon < 0 ? "" : afterScheme.substring(firstSemicolon + 1);
            if (server.trim().isEmpty())
            {
                server = null;
            }
        }

        String database = null;
        String userName = null;
        String password = null;
        // A server named by a key counts only when the URL names none.
        String serverFromKey = null;
        Map<String, String> extras = new LinkedHashMap<>();

        // 2. Split on ';' - but a ';' inside {...} belongs to a value.
        List<String> tokens = splitPairs(rest);
        for (String token : tokens)
        {
            int eq = token.indexOf('=');
            // -1 means there is no '='; 0 means the token starts with '=' and has no key. Both are
            // noted and skipped.
            if (eq <= 0)
            {
                notes.add("Ignored '" + token.trim() + "': it is not a name=value pair.");
                continue;
            }
            String rawKey = token.substring(0, eq).trim();
            String key = normalizeKey(rawKey);
            // Only the first '=' splits, so a value may itself contain '='.
            String value = unquoteValue(token.substring(eq + 1).trim());

            if (SERVER_KEYS.contains(key))
            {
                // When a key repeats, the last one wins; the same holds for every field below.
                serverFromKey = value;
            } else if (DATABASE_KEYS.contains(key))
            {
                database = value;
            } else if (USER_KEYS.contains(key))
            {
                userName = value;
            } else if (PASSWORD_KEYS.contains(key))
            {
                String lower = token.substring(eq + 1).trim().toLowerCase(Locale.ROOT);
                // A value containing a placeholder is not taken. An empty value is dropped without
                // any note.
                if (PLACEHOLDERS.stream().anyMatch(lower::contains))
                {
                    notes.add("The connection string carries a placeholder instead of a password - type the real password into the password field.");
                } else if (!value.isEmpty())
                {
                    password = value;
                    notes.add("The password was moved into the password field; it is not kept in the URL.");
                }
            } else if (UNSUPPORTED_KEYS.contains(key))
            {
                if ("accesstoken".equals(key))
                {
                    notes.add("An access token in the connection string was dropped on purpose. Paste it into the 'Access token' field instead - a token lives about an hour and is never written to disk.");
                } else
                {
                    notes.add("Dropped '" + rawKey + "': it has no equivalent for the JDBC driver.");
                }
            } else
            {
                // Unknown keys keep their original spelling and input order (LinkedHashMap) and
                // are appended to the URL.
                extras.put(rawKey, value.indexOf(';') >= 0 ? "{" + value + "}" : value);
            }
        }

        // A server in the JDBC URL wins over a Server= key.
        if (server == null)
        {
            server = serverFromKey;
        }
        // A whitespace-only server from a key is rejected as well.
        if (server == null || server.trim().isEmpty())
        {
            throw new IllegalArgumentException("No server name found in this connection string. Expected either 'jdbc:sqlserver://<server>' or 'Server=tcp:<server>,1433'.");
        }

        String[] hostAndPort = splitHostAndPort(server);
        String host = hostAndPort[0];
        String port = hostAndPort[1];

        // 3. Rebuild the JDBC URL: host, port, database, then the remaining pairs.
        StringBuilder url = new StringBuilder("jdbc:sqlserver://").append(host);
        if (port != null)
        {
            url.append(':').append(port);
        }
        if (database != null && !database.isEmpty())
        {
            url.append(";databaseName=").append(database.indexOf(';') >= 0 ? "{" + database + "}" : database);
        }
        for (Map.Entry<String, String> extra : extras.entrySet())
        {
            url.append(';').append(extra.getKey()).append('=').append(extra.getValue());
        }

        // The user name is trimmed, and a blank one becomes null. The password is passed as given
        // and never appears in the URL.
        return new ParsedConnection(url.toString(), host, port, database,
            userName == null || userName.trim().isEmpty() ? null : userName.trim(),
            password, cloudTargetOf(host, port), List.copyOf(notes));
    }

    /**
     * Reads out of a connection string only the database name.
     *
     * @return the database name, or {@code null} when none is named
     */
    public static String extractDatabaseName(String connectionString)
    {
        if (connectionString == null)
        {
            return null;
        }
        // Unlike parse, this split ignores braces, and the first database key wins.
        for (String token : connectionString.split(";", -1))
        {
            int eq = token.indexOf('=');
            if (eq > 0 && DATABASE_KEYS.contains(normalizeKey(token.substring(0, eq).trim())))
            {
                String value = unquoteValue(token.substring(eq + 1).trim());
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    /**
     * Creates a connection string with this database name being set - an
     * existing database key is removed and the name appended at the end.
     */
    public static String withDatabaseName(String conStr, String dbName)
    {
        if (conStr == null)
        {
            return null;
        }
        // A null name is treated as empty, so the key is only removed.
        String name = dbName == null ? "" : dbName.trim();
        List<String> tokens = new ArrayList<>();
        boolean replaced = false;
        // The -1 limit keeps a trailing empty token. "Server=a;Database=b;" drops both, and with
        // name x the result is "Server=a;databaseName=x;".
        for (String token : conStr.split(";", -1))
        {
            int eq = token.indexOf('=');
            String key = eq > 0 ? normalizeKey(token.substring(0, eq).trim()) : null;
            if (key != null && DATABASE_KEYS.contains(key))
            {
                replaced = true;
                continue;
            }
            tokens.add(token);
        }
        // A trailing empty token from a final ';' would leave a lone separator
        // once a key has been removed.
        if (replaced && !tokens.isEmpty() && tokens.get(tokens.size() - 1).isEmpty())
        {
            tokens.remove(tokens.size() - 1);
        }
        String result = String.join(";", tokens);
        if (name.isEmpty())
        {
            return result;
        }
        // Whenever a name is set, the result ends with ';'.
        return result.endsWith(";") ? result + "databaseName=" + name + ";" : result + ";databaseName=" + name + ";";
    }

    /**
     * Which cloud target the read host points at.
     *
     * <p>
     * Deliberately string matching, no DNS.
     */
    private static Server.CloudTarget cloudTargetOf(String host, String port)
    {
        if (host == null)
        {
            return Server.CloudTarget.NONE;
        }
        String h = host.toLowerCase(Locale.ROOT);

        if (h.endsWith(".datawarehouse.fabric.microsoft.com") || h.endsWith(".datawarehouse.pbidedicated.windows.net"))
        {
            return Server.CloudTarget.FABRIC_WAREHOUSE;
        }
        if (h.endsWith(".database.fabric.microsoft.com"))
        {
            return Server.CloudTarget.FABRIC_SQL_DATABASE;
        }
        if (h.endsWith(".database.windows.net") || h.endsWith(".database.usgovcloudapi.net") || h.endsWith(".database.chinacloudapi.cn"))
        {
            // Five or more labels ("mi.<hash>.database.windows.net") or port 3342
            // mean a Managed Instance; four labels ("srv.database.windows.net")
            // a single database.
            int labels = h.split("\\.").length;
            // The port is compared as an exact string. "mi.abc.database.windows.net" has 5 labels
            // and is a Managed Instance; "srv.database.windows.net" on port 1433 is a single
            // database.
            boolean miPort3342 = "3342".equals(port);
            if (labels >= 5 || miPort3342)
            {
                return Server.CloudTarget.AZURE_SQL_MANAGED_INSTANCE;
            }
            return Server.CloudTarget.AZURE_SQL_DATABASE;
        }
        return Server.CloudTarget.NONE;
    }

    /**
     * Which cloud target a JDBC URL points at.
     */
    public static Server.CloudTarget cloudTargetFromUrl(String jdbcUrl)
    {
        if (jdbcUrl == null)
        {
            return Server.CloudTarget.NONE;
        }
        String url = jdbcUrl.trim();
        // The scheme is matched in any case.
        if (!url.regionMatches(true, 0, "jdbc:sqlserver://", 0, "jdbc:sqlserver://".length()))
        {
            return Server.CloudTarget.NONE;
        }
        String rest = url.substring("jdbc:sqlserver://".length());
        int firstSemicolon = rest.indexOf(';');
        String authority = firstSemicolon < 0 ? rest : rest.substring(0, firstSemicolon);
        if (authority.trim().isEmpty())
        {
            return Server.CloudTarget.NONE;
        }
        String[] hostAndPort = splitHostAndPort(authority);
        return cloudTargetOf(hostAndPort[0], hostAndPort[1]);
    }

    /**
     * Splits {@code tcp:host,port} into host and port.
     *
     * <p>
     * The forms {@code host:port} and {@code host,port} both occur in
     * connection strings; a missing port is returned as {@code null}.
     */
    private static String[] splitHostAndPort(String server)
    {
        String s = server.trim();
        if (s.toLowerCase(Locale.ROOT).startsWith("tcp:"))
        {
            s = s.substring("tcp:".length()).trim();
        }
        int comma = s.indexOf(',');
        // comma > 0 requires a host before the comma. A leading comma leaves the whole string as
        // the host.
        if (comma > 0)
        {
            // A non-numeric port after a comma becomes null, but the host is still split off:
            // "h,abc" gives "h" and null.
            return new String[] { s.substring(0, comma).trim(), parsePort(s.substring(comma + 1)) };
        }
        int colon = s.lastIndexOf(':');
        // IPv6 hosts carry several ':' - then the last one counts only when
        // the remainder is all digits and the string does not end in ']'.
        if (colon > 0 && !s.endsWith("]"))
        {
            String portCandidate = parsePort(s.substring(colon + 1));
            if (portCandidate != null)
            {
                return new String[] { s.substring(0, colon).trim(), portCandidate };
            }
        }
        return new String[] { s, null };
    }

    private static String parsePort(String candidate)
    {
        String p = candidate.trim();
        if (p.isEmpty())
        {
            return null;
        }
        for (int i = 0; i < p.length(); i++)
        {
            if (!Character.isDigit(p.charAt(i)))
            {
                return null;
            }
        }
        return p;
    }

    /**
     * Splits on ';' outside of {...}; blank pieces are skipped.
     */
    private static List<String> splitPairs(String text)
    {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inBraces = false;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Braces do not nest; the first '}' ends the braced part. "Pwd={a;b};X=1" gives
            // "Pwd={a;b}" and "X=1".
            if (c == '{')
            {
                inBraces = true;
            } else if (c == '}')
            {
                inBraces = false;
            }
            if (c == ';' && !inBraces)
            {
                addNonEmpty(tokens, current.toString());
                current.setLength(0);
            } else
            {
                current.append(c);
            }
        }
        addNonEmpty(tokens, current.toString());
        return tokens;
    }

    private static void addNonEmpty(List<String> tokens, String token)
    {
        if (!token.trim().isEmpty())
        {
            tokens.add(token.trim());
        }
    }

    private static String normalizeKey(String key)
    {
        StringBuilder sb = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++)
        {
            char c = key.charAt(i);
            // "Initial Catalog" becomes "initialcatalog".
            if (c != ' ' && c != '_' && c != '-')
            {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /**
     * Removes enclosing braces or quotes from a value.
     */
    private static String unquoteValue(String value)
    {
        String v = value.trim();
        // Only a matching pair of the same kind is stripped, and only once; a lone "{" stays as it
        // is.
        if (v.length() >= 2)
        {
            char first = v.charAt(0);
            char last = v.charAt(v.length() - 1);
            if ((first == '{' && last == '}') || (first == '\'' && last == '\'') || (first == '"' && last == '"'))
            {
                return v.substring(1, v.length() - 1).trim();
            }
        }
        return v;
    }
}
