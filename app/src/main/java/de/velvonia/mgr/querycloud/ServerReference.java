package de.velvonia.mgr.querycloud;

/**
 * Verweis einer Quelle auf einen Server-Eintrag: stabile ID und Anzeigename.
 *
 * @param serverId  die ID des Eintrags; {@code null} ohne
 * @param serverRef der Anzeigename des Eintrags; {@code null} ohne
 */
public record ServerReference(String serverId, String serverRef) {

    public static ServerReference of(String serverId, String displayName) {
        return new ServerReference(blankToNull(serverId), blankToNull(displayName));
    }

    /** Ein leerer Verweis; der Anzeigename darf fehlen. */
    public static ServerReference empty(String displayName) {
        return new ServerReference(null, blankToNull(displayName));
    }

    /** {@code null} wird zum leeren Verweis. */
    public static ServerReference normalize(ServerReference reference) {
        return reference == null ? empty(null) : reference;
    }

    /** Verweist auf keinen Eintrag: weder ID noch Anzeigename. */
    public boolean isEmpty() {
        return serverId == null && serverRef == null;
    }

    /** Der Anzeigename, sonst die ID. */
    public String getName() {
        return serverRef != null ? serverRef : serverId;
    }

    /** Fuer Logmeldungen. */
    public String describe() {
        return "'" + getName() + "'" + (serverId == null ? "" : " (id " + serverId + ")");
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
