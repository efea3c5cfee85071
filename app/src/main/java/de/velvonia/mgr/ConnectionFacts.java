/*
 * Holds what is known about an open connection and renders it as text. summary writes selected
 * fields as "Label: value" lines and leaves out null or empty values through line.
 */
package de.velvonia.mgr;

import java.time.Instant;
import java.util.List;

/**
 * Was ueber eine offene Verbindung bekannt ist: Eintrag, Treiber, Produkt, Sicherung; {@link #summary()} ist die
 * Serverinfo.
 */
public record ConnectionFacts(String id, String logicalName, ConnectionKind kind, String host, String port, String namespace,
		String user, String driverName, String driverVersion, String licence, String productName, String productVersion,
		String url, ConnectionSecurityInfo security, boolean readOnly, IConnectionDetail.DBType dbType, List<String> notes,
		Instant collectedAt, boolean connected) {

	/** Mehrzeiliger Text; leere Angaben entfallen. */
	public String summary() {
		StringBuilder sb = new StringBuilder();
		// This line always has a value, for example "Prod (JDBC, read-only)", so a summary is
		// never empty.
		line(sb, "Connection", logicalName + " (" + kind + (readOnly ? ", read-only" : "") + ")");
		line(sb, "Database", productName);
		line(sb, "DB Version", productVersion);
		line(sb, "Licence", licence);
		// The driver version is only shown when a driver name is set.
		line(sb, "DriverName", driverName == null ? null : driverName + "  (Version: " + driverVersion + ")");
		line(sb, "URL", url);
		line(sb, "Namespace", namespace);
		line(sb, "User", user);
		line(sb, "Security", security == null ? null : security.toString());
		line(sb, "DB type", dbType == null ? null : dbType.name());
		// notes must not be null; each note becomes its own "Note:" line.
		for (String note : notes) {
			line(sb, "Note", note);
		}
		// stripTrailing drops the newline after the last line.
		return sb.toString().stripTrailing();
	}

	private static void line(StringBuilder sb, String label, String value) {
		if (value != null && !value.isEmpty()) {
			sb.append(label).append(": ").append(value).append('\n');
		}
	}
}
