package de.velvonia.mgr;

import de.velvonia.log.Log;
import de.velvonia.log.Redact;
import de.velvonia.mgr.TlsConnectionOptions.Family;
import de.melbedor.cachemonitor.config.Server;
import de.melbedor.cachemonitor.config.Server.AzureAuthMode;
import de.melbedor.cachemonitor.config.Server.CloudTarget;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Central knowledge about connecting to Microsoft Azure cloud databases.
 *
 * <p>Detects Azure / Fabric endpoints, turns the configured sign-in method
 * into connection properties of the Microsoft SQL Server driver and explains
 * well-known connection failures.</p>
 *
 * <ul>
 *   <li>Windows integrated -> {@code integratedSecurity=true}</li>
 *   <li>Entra ID methods -> {@code authentication=...}, with user name and
 *       password only where the method uses them</li>
 *   <li>Entra ID access token -> {@code accessToken}, without user, password,
 *       authentication, authenticationScheme or integratedSecurity</li>
 * </ul>
 *
 * <p>This class is stateless.</p>
 */
public final class AzureConnectionSupport {

    private static final Log log = Log.get(AzureConnectionSupport.class);

    /** Property keys that must never be combined with {@code accessToken}. */
    private static final List<String> conflictingAuthProperties = List.of("user", "password", "authentication",
            "authenticationScheme", "integratedSecurity");

    /** Host suffixes that identify an Azure / Fabric SQL endpoint in a JDBC URL. */
    private static final List<String> azureHostSuffixes = List.of(".database.windows.net", ".database.usgovcloudapi.net",
            ".database.chinacloudapi.cn", ".database.cloudapi.de", ".datawarehouse.fabric.microsoft.com",
            ".database.fabric.microsoft.com", ".datawarehouse.pbidedicated.windows.net", ".pbidedicated.windows.net");

    /** Host suffixes that only exist in Microsoft Fabric. */
    private static final List<String> fabricHostSuffixes = List.of(".datawarehouse.fabric.microsoft.com",
            ".database.fabric.microsoft.com", ".datawarehouse.pbidedicated.windows.net", ".pbidedicated.windows.net");

    /**
     * Reads the {@code exp} claim out of a JWT access token. A missed or
     * differently placed exp claim simply means no expiry is known, never an
     * error.
     */
    private static final Pattern expiryPattern = Pattern.compile("\"exp\"\\s*:\\s*(\\d{1,19})");

    private AzureConnectionSupport() {
    }

    /**
     * Checks whether the JDBC URL points at an Azure or Fabric SQL endpoint.
     *
     * @param jdbcUrl JDBC URL, may be null
     *
     * @return true for *.database.windows.net and other Azure / Fabric hosts
     */
    private static boolean isAzureHostUrl(String jdbcUrl) {
        if (jdbcUrl == null) {
            return false;
        }
        // Lower-casing with Locale.ROOT keeps the match independent of the default locale. The
        // suffix is searched anywhere in the URL, so it also matches when it appears outside the
        // host part.
        String lowerCase = jdbcUrl.toLowerCase(Locale.ROOT);
        for (String suffix : azureHostSuffixes) {
            if (lowerCase.contains(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the chosen cloud target is an Azure SQL service at all.
     *
     * @param target may be null
     *
     * @return true for the Azure SQL targets, the Fabric targets and Managed Instance
     */
    private static boolean isAzureCloudTarget(CloudTarget target) {
        if (target == null) {
            return false;
        }
        switch (target) {
            // Managed Instance counts alongside the Azure SQL database and Fabric targets. NONE
            // and any other target fall to default.
            case AZURE_SQL_DATABASE, AZURE_SQL_MANAGED_INSTANCE, FABRIC_WAREHOUSE, FABRIC_SQL_ANALYTICS_ENDPOINT, FABRIC_SQL_DATABASE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks whether the server entry involves a Microsoft Azure cloud database
     * at all.
     *
     * @param server may be null
     *
     * @return true for an Azure or Fabric target - and also for URL-only entries
     *         whose host points at *.database.windows.net or a Fabric endpoint
     */
    public static boolean isAzureDatabase(Server server) {
        if (server == null) {
            return false;
        }
        // Either signal is enough. A target left at NONE still counts when the stored URL names an
        // Azure or Fabric host.
        return isAzureCloudTarget(server.getCloudTarget()) || isAzureHostUrl(server.getJdbcUrl());
    }

    /**
     * Short human description used in warnings and hints.
     *
     * @param server may be null
     *
     * @return the label of the cloud target, "Microsoft Fabric" or a generic description
     */
    public static String describeCloudService(Server server) {
        // A configured Azure target wins over the host check, so its label is used even when the
        // URL names a Fabric host.
        if (server != null && isAzureCloudTarget(server.getCloudTarget())) {
            return server.getCloudTarget().label();
        }
        if (server != null && isFabricHostUrl(server.getJdbcUrl())) {
            return "Microsoft Fabric";
        }
        return "a Microsoft Azure cloud database service";
    }

    /**
     * Checks whether the JDBC URL points at a Fabric endpoint.
     *
     * @param jdbcUrl JDBC URL, may be null
     *
     * @return true for Fabric warehouse / lakehouse / SQL database hosts
     */
    private static boolean isFabricHostUrl(String jdbcUrl) {
        if (jdbcUrl == null) {
            return false;
        }
        String lowerCase = jdbcUrl.toLowerCase(Locale.ROOT);
        for (String suffix : fabricHostSuffixes) {
            if (lowerCase.contains(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Effective Azure sign-in mode for a connect. A configured SQL auth mode
     * whose URL carries {@code integratedSecurity=true} counts as Windows
     * integrated sign-in.
     *
     * @param jdbcUrl the URL the connection will be created from
     * @param server  the registry entry, may be null
     *
     * @return effective mode, {@link AzureAuthMode#SQL_PASSWORD} when server is null
     */
    public static AzureAuthMode resolveAuthMode(String jdbcUrl, Server server) {
        if (server == null) {
            return AzureAuthMode.SQL_PASSWORD;
        }
        AzureAuthMode mode = server.getAzureAuthMode();
        if (mode == AzureAuthMode.SQL_PASSWORD) {
            // Spaces are removed and case is ignored, so 'IntegratedSecurity = TRUE' also switches
            // to Windows sign-in. Only SQL_PASSWORD is upgraded this way; every other configured
            // mode is returned unchanged.
            String lowerCase = jdbcUrl == null ? null : jdbcUrl.toLowerCase(Locale.ROOT).replace(" ", "");
            if (lowerCase != null && lowerCase.contains("integratedsecurity=true")) {
                return AzureAuthMode.WINDOWS_INTEGRATED;
            }
        }
        return mode;
    }

    /**
     * Replaces the integratedSecurity parameter in a JDBC URL. Existing
     * parameters of other names are left as they are.
     *
     * @param jdbcUrl           JDBC URL, may be null
     * @param appendIntegrated  true to set integratedSecurity=true, false to drop it
     *
     * @return the modified JDBC URL, null for a null input
     */
    public static String replaceIntegratedSecurity(String jdbcUrl, boolean appendIntegrated) {
        if (jdbcUrl == null) {
            return null;
        }
        List<String> segments = new ArrayList<>();
        boolean found = false;
        // The limit -1 keeps trailing empty segments, so a closing ';' survives the split and the
        // join. Every integratedSecurity segment is dropped, whatever its value and wherever it
        // stands.
        for (String segment : jdbcUrl.split(";", -1)) {
            if (segment.trim().toLowerCase(Locale.ROOT).startsWith("integratedsecurity=")) {
                found = true;
                continue;
            }
            segments.add(segment);
        }
        if (found && !segments.isEmpty() && segments.get(segments.size() - 1).isEmpty()) {
            segments.remove(segments.size() - 1);
        }
        String base = String.join(";", segments);
        if (!appendIntegrated) {
            return base;
        }
        return base.endsWith(";") ? base + "integratedSecurity=true;" : base + ";integratedSecurity=true;";
    }

    /**
     * Turns the configured sign-in method into driver connection properties.
     *
     * @param jdbcUrl    used to tell Microsoft SQL Server URLs from others
     * @param server     the registry entry, may be null
     * @param properties receives every Azure-specific connection property and
     *                   has the obsolete keys of the method removed
     *
     * @throws SQLException an Entra ID method is used with a non SQL Server URL,
     *                      or the {@link AzureAuthMode#ACCESS_TOKEN} is missing
     *                      or expired; the service must not be called with a dead token
     */
    public static void applyAuthProperties(String jdbcUrl, Server server, Properties properties) throws SQLException {
        // Without a server entry the properties stay untouched.
        if (server == null) {
            return;
        }
        AzureAuthMode mode = resolveAuthMode(jdbcUrl, server);
        // A SQL login keeps whatever user and password the caller put into the properties.
        if (mode == AzureAuthMode.SQL_PASSWORD) {
            return;
        }
        /* the sign-in properties are only set for jdbc:sqlserver URLs */
        boolean sqlServer = TlsConnectionOptions.familyOfJdbcUrl(jdbcUrl) == Family.SQL_SERVER;
        // For a non SQL Server URL, Windows sign-in is only logged and the properties stay as they
        // are. The Entra methods below fail in that case instead.
        if (mode == AzureAuthMode.WINDOWS_INTEGRATED) {
            if (!sqlServer) {
                log.debug("Windows-Anmeldung gewaehlt, aber '{}' ist keine jdbc:sqlserver-URL - die Eigenschaft wird nicht gesetzt.",
                        Redact.jdbcUrl(jdbcUrl));
                return;
            }
            properties.setProperty("integratedSecurity", "true");
            // integratedSecurity and authentication are never left set together; here
            // authentication gives way.
            properties.remove("authentication");
            log.info("Verbindung mit Windows-Anmeldung (integrated security).");
            return;
        }
        /* Entra ID methods are a SQL Server driver mechanism - say so instead of
         * silently attempting a SQL login */
        if (mode.isEntraId() && !sqlServer) {
            throw new SQLException("This connection is set to sign in with " + mode.label()
                    + ", but its JDBC URL is not a Microsoft SQL Server URL (jdbc:sqlserver://...). Only the Microsoft SQL Server driver knows the Entra ID sign-in methods; switch the sign-in method back to 'SQL Server Authentication'.");
        }
        // A mode without an authentication value takes the access-token path below.
        String authenticationValue = mode.authenticationProperty();
        if (authenticationValue != null) {
            /* integratedSecurity is not allowed next to authentication */
            if (properties.remove("integratedSecurity") != null) {
                log.debug("Eigenschaft '{}' entfernt - sie ist neben '{}' nicht erlaubt.", "integratedSecurity",
                        "authentication");
            }
            // User and password are removed only when the mode does not use them. When the mode
            // does use them, their values are left as given.
            if (!mode.usesUserName()) {
                properties.remove("user");
            }
            if (!mode.usesPassword()) {
                properties.remove("password");
            }
            properties.setProperty("authentication", authenticationValue);
            log.info("Verbindung mit Entra ID, Anmeldeart '{}' (authentication={}).", mode.label(), authenticationValue);
            return;
        }
        String token = server.sessionAccessToken();
        // An empty token is treated like a missing one.
        if (token == null || token.isEmpty()) {
            throw new SQLException("This connection signs in with an Entra ID access token, but no token is set for this session. "
                    + "Open the connection dialog, tab 'Azure', and paste a current token. "
                    + "You can get one with:\n" + "  az account get-access-token --resource https://database.windows.net/ --query accessToken -o tsv\n"
                    + "The token is kept in memory for this session only and is never written to disk.");
        }
        // An expiry of 0 means it could not be read, and then the token is sent as is. A readable
        // expiry equal to the current second already counts as expired.
        long expiry = readTokenExpiry(token);
        if (expiry > 0L && expiry <= Instant.now().getEpochSecond()) {
            throw new SQLException(
                    "The Entra ID access token of this connection expired " + formatEpochSeconds(expiry) + ". "
                            + "Entra tokens are valid for about 60 to 90 minutes. "
                            + "Open the connection dialog, tab 'Azure', and paste a fresh token; "
                            + "SQL Data Lens cannot renew it on its own because it did not issue it.");
        }
        /* the token must come without any other sign-in property */
        for (String name : conflictingAuthProperties) {
            // Each key is logged only when it was actually present.
            if (properties.remove(name) != null) {
                log.debug("Eigenschaft '{}' fuer diesen Verbindungsaufbau entfernt - sie ist neben '{}' nicht erlaubt.",
                        name, "accessToken");
            }
        }
        // This is set only after the conflicting keys are gone, so accessToken is the only sign-in
        // property left.
        properties.setProperty("accessToken", token);
        if (expiry > 0L) {
            log.info("Verbindung mit Entra-Zugriffstoken; das Token laeuft {} ab.", formatEpochSeconds(expiry));
        } else {
            log.info("Verbindung mit Entra-Zugriffstoken; die Laufzeit des Tokens liess sich nicht ablesen.");
        }
    }

    /**
     * Reads the expiration (unix seconds, {@code exp} claim) out of a JWT
     * access token without validating the signature. If the claim cannot be
     * read {@code 0} is returned.
     *
     * @param token JWT access token, may be null
     *
     * @return exp claim in unix seconds, or 0 if it cannot be read
     */
    public static long readTokenExpiry(String token) {
        if (token == null) {
            return 0L;
        }
        // At least header and payload are needed. The signature segment is neither required nor
        // checked.
        String[] segments = token.trim().split("\\.");
        if (segments.length < 2) {
            return 0L;
        }
        try {
            /* JWT segments are base64url without padding */
            String payload = segments[1];
            // Padding restores a length divisible by 4: a 10-character payload has remainder 2 and
            // gets '==', giving 12. A remainder of 1 gives '===', which the decoder rejects, and
            // that ends in 0.
            int remainder = payload.length() % 4;
            String padded = remainder == 0 ? payload : payload + "====".substring(remainder);
            byte[] decoded = Base64.getUrlDecoder().decode(padded);
            // The payload is scanned as UTF-8 text with the pattern rather than parsed as JSON;
            // the first match wins.
            Matcher matcher = expiryPattern.matcher(new String(decoded, StandardCharsets.UTF_8));
            if (matcher.find()) {
                // Nineteen digits can exceed Long.MAX_VALUE. parseLong then throws
                // NumberFormatException, which is an IllegalArgumentException, so the result is 0
                // as well.
                return Long.parseLong(matcher.group(1));
            }
        } catch (IllegalArgumentException ex) {
            /* only the exception type is logged, not the message */
            log.debug("Die Laufzeit des Zugriffstokens liess sich nicht ablesen ({}).", ex.getClass().getSimpleName());
        }
        return 0L;
    }

    /**
     * Explains well-known connection failures against Azure / Fabric services
     * and names the matching countermeasure. Returns null for everything it
     * does not recognize.
     *
     * @param server   the registry entry the connection was built from
     * @param jdbcUrl  used to detect Azure endpoints that are stored by URL only
     * @param failure  exception chain of the failed connection attempt
     *
     * @return a multi-line explanation, or null
     */
    public static String explainConnectionFailure(Server server, String jdbcUrl, Throwable failure) {
        if (failure == null) {
            return null;
        }
        // The URL passed in is checked as well as the stored one, so an endpoint given only for
        // this attempt still counts as Azure.
        boolean azure = isAzureDatabase(server) || isAzureHostUrl(jdbcUrl);
        int errorNumber = 0;
        /* the cause chain is followed for at most 20 links */
        int depth = 0;
        // Stopping when a throwable is its own cause, and after 20 links, keeps this loop finite
        // on cyclic chains. The first non-zero SQLException error code wins; 0 means none was
        // found.
        for (Throwable cause = failure; cause != null && depth < 20; cause = cause.getCause() == cause ? null : cause.getCause(), depth++) {
            if (cause instanceof SQLException sqlException && sqlException.getErrorCode() != 0) {
                errorNumber = sqlException.getErrorCode();
                break;
            }
        }
        // Lower-cased once, so every keyword below is compared in lower case.
        String text = collectMessages(failure).toLowerCase(Locale.ROOT);
        // Resolved the same way as on connect; a null server yields SQL_PASSWORD.
        AzureAuthMode mode = resolveAuthMode(jdbcUrl, server);
        boolean usingToken = mode == AzureAuthMode.ACCESS_TOKEN;

        /* a missing sign-in library shows up as a missing class - point at the
         * library gap instead of printing a raw ClassNotFoundException */
        String libraryGap = missingAzureLibrary(failure);
        if (libraryGap != null) {
            return "The Microsoft Entra sign-in library that this sign-in method needs could not be loaded (" + libraryGap + "). "
                    + "SQL Data Lens ships it next to the SQL Server driver; "
                    + "if this installation was updated by copying files, part of the driver folder may be missing. "
                    + "Reinstall SQL Data Lens, or use 'Entra ID access token' on the 'Azure' tab, which needs no extra library.";
        }
        if (mode == AzureAuthMode.ENTRA_DEFAULT
                && (text.contains("credentialunavailable") || text.contains("authentication unavailable") || text.contains("defaultazurecredential authentication failed"))) {
            return "'" + AzureAuthMode.ENTRA_DEFAULT.label() + "' looked for an existing sign-in on this computer and did not find one. "
                    + "On a workstation the usual way to create it is the Azure CLI:\n" + "  az login\n"
                    + "After that, connect again - no window and no password are needed here. "
                    + "This method also accepts a sign-in from Azure PowerShell, the Azure Developer CLI, Visual Studio Code "
                    + "or the AZURE_CLIENT_ID/AZURE_TENANT_ID/AZURE_CLIENT_SECRET environment variables. "
                    + "If you would rather sign in through the browser, choose '" + AzureAuthMode.ENTRA_MFA.label() + "'.";
        }
        if (mode == AzureAuthMode.ENTRA_DEFAULT && text.contains("did not observe any item or terminal signal")) {
            return "'" + AzureAuthMode.ENTRA_DEFAULT.label()
                    + "' did not finish within the 20 seconds the SQL Server driver allows for a sign-in, and SQL Data Lens cannot extend that. "
                    + "This method asks several tools in turn, and one of them can be slow to answer - a managed-identity endpoint that is unreachable on your network, "
                    + "or a cold start of the Azure CLI. Try again; the second attempt is usually fast because the sign-in is then cached. "
                    + "If it keeps timing out, use '" + AzureAuthMode.ENTRA_MFA.label()
                    + "' or an Entra ID access token instead.";
        }
        if (mode == AzureAuthMode.ENTRA_MFA && (text.contains("timed out") || text.contains("timeout"))) {
            return "The browser sign-in did not finish in time. The SQL Server driver gives the interactive sign-in about 20 seconds and SQL Data Lens cannot extend that. "
                    + "Complete the sign-in in the browser window that opened (it stays open), then start the connection again - "
                    + "the second attempt uses the browser session that now exists and normally succeeds at once.";
        }

        // This Fabric check comes before the error-number checks. For a Fabric endpoint without
        // Entra ID, the firewall and login texts below are never reached.
        if ((server != null && (server.getCloudTarget().isFabric() || isFabricHostUrl(server.getJdbcUrl()))) && !mode.isEntraId()) {
            return "Microsoft Fabric does not accept SQL logins - it only accepts Entra ID (formerly Azure AD). "
                    + "In the connection dialog set 'Authentication' to 'Microsoft Entra MFA' (browser sign-in) or to one of the other Microsoft Entra methods. "
                    + "User name and password cannot work against this endpoint, whatever the driver reports.";
        }
        // Either the error number or the message fragment is enough for each case below.
        if (errorNumber == 40615 || text.contains("is not allowed to access the server")) {
            return "The service refused the connection because of its firewall: the public IP address you are connecting from has no rule on that server. "
                    + "In the Azure portal open the SQL server, 'Networking', and add your client IP address (or switch on 'Allow Azure services'). "
                    + "This is not a user name or password problem.";
        }
        if (errorNumber == 40532 || text.contains("cannot open server")) {
            return "The service could not resolve the login to a server. With Azure SQL Database the user name often has to carry the server name: 'user@servername'. "
                    + "Check the user name and the server part of the JDBC URL.";
        }
        if (errorNumber == 4060 || text.contains("cannot open database")) {
            return "The sign-in worked, but the database named in the connection could not be opened - it does not exist on that server, or this login has no access to it. "
                    + "With Azure SQL Database the database is part of the connection ('databaseName=...'); there is no USE statement to switch to another one.";
        }
        if (errorNumber == 18456 || text.contains("login failed for user")) {
            if (usingToken) {
                // server is not null here, because a null server resolves to SQL_PASSWORD, never
                // to ACCESS_TOKEN. A missing session token reads as expiry 0, and the validity
                // note is left out.
                long expiry = readTokenExpiry(server.sessionAccessToken());
                return "The service rejected the Entra ID access token" + (expiry > 0L ? " (it is valid until " + formatEpochSeconds(expiry) + ")" : "") + ". "
                        + "Three usual reasons: the token has expired, it was issued for a different audience "
                        + "(it must be requested for the resource https://database.windows.net/), "
                        + "or the identity in it is not a user of this database - an Entra principal needs a CREATE USER ... FROM EXTERNAL PROVIDER on the target database.";
            }
            if (mode.isEntraId()) {
                return "The service rejected the Entra ID sign-in (" + mode.label() + "). "
                        + "Two usual reasons: the identity is not a user of this database - an Entra principal needs a CREATE USER ... FROM EXTERNAL PROVIDER on the target database -, "
                        + "or the tenant requires multi-factor authentication, which only 'Microsoft Entra MFA' can satisfy.";
            }
            // The Fabric hint is added only when the endpoint was recognised as Azure.
            return "The service rejected user name and password."
                    + (azure ? " Note that Azure SQL Database and Microsoft Fabric may not accept SQL logins at all - Fabric requires Entra ID. If this is a Fabric endpoint, set 'Authentication' to 'Microsoft Entra MFA' in the connection dialog." : "");
        }
        // Network timeouts are explained only for Azure endpoints. Elsewhere they fall through to
        // null.
        if (azure && (text.contains("the tcp/ip connection to the host") || text.contains("connection timed out") || text.contains("socket timeout"))) {
            return "The service could not be reached over TCP port 1433 at all. Azure SQL and Microsoft Fabric are only reachable on port 1433, "
                    + "and many corporate networks block outbound 1433. Check the outbound firewall of your own network first - "
                    + "the server name and the sign-in method are not the problem yet at this point.";
        }
        return null;
    }

    /**
     * Concatenates the messages of a throwable chain (at most 20 links) for the
     * keyword scanning above.
     *
     * @param failure start of the chain
     *
     * @return the messages, separated by newlines
     */
    private static String collectMessages(Throwable failure) {
        StringBuilder collected = new StringBuilder();
        int depth = 0;
        // This uses the same 20-link and self-cause guard as explainConnectionFailure. Throwables
        // without a message add nothing.
        for (Throwable cause = failure; cause != null && depth < 20; cause = cause.getCause() == cause ? null : cause.getCause(), depth++) {
            if (cause.getMessage() != null) {
                collected.append(cause.getMessage()).append('\n');
            }
        }
        return collected.toString();
    }

    /**
     * Names the Entra sign-in library whose classes could not be loaded.
     *
     * @param failure exception chain of the failed connection attempt
     *
     * @return "azure-identity", "msal4j" or null if no library is missing
     */
    private static String missingAzureLibrary(Throwable failure) {
        int depth = 0;
        for (Throwable cause = failure; cause != null && depth < 20; cause = cause.getCause() == cause ? null : cause.getCause(), depth++) {
            if (cause instanceof NoClassDefFoundError || cause instanceof ClassNotFoundException) {
                /* class names may be reported with "." or "/" separators */
                String name = String.valueOf(cause.getMessage()).replace('.', '/');
                // The first matching link decides. Identity classes and their core and reactive
                // dependencies all map to azure-identity.
                if (name.contains("com/azure/identity") || name.contains("com/azure/core") || name.contains("reactor/core") || name.contains("org/reactivestreams")) {
                    return "azure-identity";
                }
                if (name.contains("com/microsoft/aad/msal4j") || name.contains("com/azure/json")) {
                    return "msal4j";
                }
            }
        }
        // A class-loading error that survives only as message text still names msal4j when the
        // chain mentions both the missing class and that library.
        String messages = collectMessages(failure).toLowerCase(Locale.ROOT);
        return messages.contains("msal4j") && (messages.contains("noclassdeffounderror") || messages.contains("classnotfoundexception")) ? "msal4j" : null;
    }

    private static String formatEpochSeconds(long epochSeconds) {
        // Formatted in the system default time zone, without a zone suffix.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .format(java.time.Instant.ofEpochSecond(epochSeconds).atZone(java.time.ZoneId.systemDefault()));
    }
}
