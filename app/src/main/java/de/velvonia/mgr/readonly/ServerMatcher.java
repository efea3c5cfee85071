package de.velvonia.mgr.readonly;

import de.melbedor.cachemonitor.config.Server;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Findet zu einer JDBC-URL den konfigurierten Server mit gleichem host:port.
 */
public final class ServerMatcher {

    /** Der Verbindungs-authority-Anteil der URL; wird nach dem letzten ':' in host und port geteilt. */
    private static final Pattern hostPattern = Pattern.compile("//([^/;?,\\s]+)");

    /** port: abschliessend nach dem letzten ':' */
    private static final Pattern hostPortPattern = Pattern.compile("^(.+):(\\d+)$");

    /**
     * Server mit gleichem host:port wie die URL, oder null, wenn keiner passt.
     */
    public static Server findServer(final String pUrl, final Collection<Server> pServer) {
        final HostPort lTarget = parseHostPort(pUrl);
        if (lTarget == null || pServer == null) {
            return null;
        }
        for (final Server lServer : pServer) {
            if (lServer == null) {
                continue;
            }

            // QueryCloudV2-Server werden nicht ueber eine URL verglichen.
            final String lServerUrl = lServer.isQueryCloudV2() ? null :
                    (lServer.isJDBCConnection() ? lServer.getJdbcUrl() : lServer.getUrl());
            if (lTarget.equals(parseHostPort(lServerUrl))) {
                return lServer;
            }
        }
        return null;
    }

    private static HostPort parseHostPort(final String pUrl) {
        if (pUrl == null || pUrl.isBlank()) {
            return null;
        }
        final Matcher lHostMatcher = hostPattern.matcher(pUrl);
        if (!lHostMatcher.find()) {
            return null;
        }
        final Matcher lHostPortMatcher = hostPortPattern.matcher(lHostMatcher.group(1));
        if (!lHostPortMatcher.matches()) {
            return null;
        }

        // Das Muster sichert Ziffern zu; zu grosse Zahlen loesen trotzdem NumberFormatException aus.
        try {
            final int lPort = Integer.parseInt(lHostPortMatcher.group(2));
            return new HostPort(lHostPortMatcher.group(1).toLowerCase(Locale.ROOT), lPort);
        } catch (final NumberFormatException e) {
            return null;
        }
    }
}
