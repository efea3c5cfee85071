/*
 * Converts a driver bundle manifest to pretty-printed JSON and reads it back, checking the input
 * as it goes. toJson walks each driver and its files into a Jackson node tree. fromJson reverses
 * that walk and raises ManagerException when the root is not an object, formatVersion is not the
 * integer 1, a field has the wrong JSON type, an entry name fails isSafeEntryName, a checksum is
 * unusable or an origin is unknown. The text, array and invalid helpers do the field checks and
 * build the errors. One static ObjectMapper serves both directions.
 */
package de.velvonia.mgr;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Das Manifest eines Treiber-Bundles ({@code manifest.json}, UTF-8):
 *
 * <pre>
 * {"formatVersion":1, "exportedAt":"2026-01-31T12:00:00Z",
 *  "drivers":[{"schemeModifier":..., "vendor":..., "driverId":..., "displayName":..., "version":...,
 *              "driverClass":..., "origin":"CUSTOM", "description":...,
 *              "files":[{"entryName":"drivers/&lt;ordner&gt;/&lt;datei&gt;",
 *                        "checksum":{"algorithm":"sha256", "hex":...}}]}]}
 * </pre>
 *
 * {@code origin} ist ein Name aus {@link DriverSource} oder {@code null}, {@code algorithm} die
 * {@link HashAlgorithm#getAlgorithmId()}.
 */
public record BundleManifest(int formatVersion, Instant exportedAt, List<BundleDriver> drivers) {

    /**
     * Shared by toJson, which builds nodes with it, and fromJson, which parses with it.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /** Ein Eintrag liegt unter {@code drivers/}, relativ, ohne {@code \}, ohne leere, {@code .}- oder {@code ..}-Teile. */
    public static boolean isSafeEntryName(String entryName) {
        // Colons are rejected so that drive-style names cannot appear, and characters below 0x20
        // are rejected so that control characters cannot appear; a null name is refused here
        // rather than failing later.
        if (entryName == null || !entryName.startsWith("drivers/") || entryName.indexOf('\\') >= 0
            || entryName.indexOf(':') >= 0 || entryName.chars().anyMatch(c -> c < 0x20)) {
            return false;
        }
        // The limit -1 keeps trailing empty parts, so "drivers/a/" gives ["a", ""] and fails, and
        // plain "drivers/" gives [""] and fails too; "drivers/x/../y.jar" fails on its ".." part.
        String[] parts = entryName.substring("drivers/".length()).split("/", -1);
        for (String part : parts) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    public String toJson() {
        ObjectNode root = mapper.createObjectNode();
        root.put("formatVersion", formatVersion);
        // A null time is written as JSON null, which fromJson reads back as null.
        root.put("exportedAt", exportedAt == null ? null : exportedAt.toString());
        ArrayNode driverNodes = root.putArray("drivers");
        for (BundleDriver driver : drivers) {
            ObjectNode node = driverNodes.addObject();
            node.put("schemeModifier", driver.schemeModifier());
            node.put("vendor", driver.vendor());
            node.put("driverId", driver.driverId());
            node.put("displayName", driver.displayName());
            node.put("version", driver.version());
            node.put("driverClass", driver.driverClass());
            // The enum name is written so that DriverSource.valueOf in fromJson can read it back;
            // a null origin becomes JSON null.
            node.put("origin", driver.origin() == null ? null : driver.origin().name());
            node.put("description", driver.description());
            ArrayNode fileNodes = node.putArray("files");
            for (BundleFile file : driver.files()) {
                ObjectNode fileNode = fileNodes.addObject();
                fileNode.put("entryName", file.entryName());
                ObjectNode checksum = fileNode.putObject("checksum");
                checksum.put("algorithm", file.checksum().algorithm().getAlgorithmId());
                checksum.put("hex", file.checksum().hex());
            }
        }
        return root.toPrettyString();
    }

    /**
     * Liest ein Manifest, wie es {@link #toJson()} schreibt.
     *
     * @throws ManagerException wenn der Text kein gueltiges Manifest ist oder ein Eintragsname unsicher ist
     */
    public static BundleManifest fromJson(String json) throws ManagerException {
        JsonNode root;
        try {
            // Null text is parsed as an empty string; the isObject check below rejects whatever
            // readTree returns for that input.
            root = mapper.readTree(json == null ? "" : json);
        } catch (JsonProcessingException e) {
            throw new ManagerException("The bundle manifest is not valid JSON: " + e.getOriginalMessage(), e);
        }
        if (root == null || !root.isObject()) {
            throw invalid("it is not a JSON object");
        }
        // path yields a missing node for an absent field, so isInt fails before get could return
        // null; 1.0 or "1" are rejected as well.
        if (!root.path("formatVersion").isInt() || root.get("formatVersion").intValue() != 1) {
            throw invalid("format version " + root.path("formatVersion") + " is not supported (expected 1)");
        }
        Instant exportedAt;
        try {
            String text = text(root, "exportedAt");
            // The text must be an ISO-8601 instant as Instant.parse expects; a missing value or
            // JSON null leaves exportedAt null.
            exportedAt = text == null ? null : Instant.parse(text);
        } catch (DateTimeException e) {
            throw invalid("'exportedAt' is not a point in time");
        }
        List<BundleDriver> drivers = new ArrayList<>();
        // The drivers field must be an array even when there are no drivers; an empty array gives
        // a manifest with an empty list.
        for (JsonNode node : array(root, "drivers")) {
            List<BundleFile> files = new ArrayList<>();
            for (JsonNode fileNode : array(node, "files")) {
                String entryName = text(fileNode, "entryName");
                // A missing entryName reaches here as null and is rejected, because
                // isSafeEntryName returns false for null.
                if (!isSafeEntryName(entryName)) {
                    throw invalid("the entry name '" + entryName + "' is not allowed (it must lie under drivers/)");
                }
                HashAlgorithm algorithm = null;
                // A missing checksum object still works here, because path on a missing node gives
                // another missing node and text returns null; an unknown id leaves algorithm null.
                for (HashAlgorithm candidate : HashAlgorithm.values()) {
                    if (candidate.getAlgorithmId().equals(text(fileNode.path("checksum"), "algorithm"))) {
                        algorithm = candidate;
                    }
                }
                // With a null algorithm, or a hex value of the wrong length or with non-hex
                // characters, parse returns null, and the check below turns that into an error.
                Checksum checksum = Checksum.parse(algorithm, text(fileNode.path("checksum"), "hex"));
                if (checksum == null) {
                    throw invalid("'" + entryName + "' has no usable checksum");
                }
                files.add(new BundleFile(entryName, checksum));
            }
            DriverSource origin;
            try {
                String text = text(node, "origin");
                // valueOf is case-sensitive, so "custom" is rejected where "CUSTOM" is accepted.
                origin = text == null ? null : DriverSource.valueOf(text);
            } catch (IllegalArgumentException e) {
                throw invalid("'origin' " + node.get("origin") + " is unknown");
            }
            drivers.add(new BundleDriver(text(node, "schemeModifier"), text(node, "vendor"), text(node, "driverId"),
                text(node, "displayName"), text(node, "version"), text(node, "driverClass"), origin,
                text(node, "description"), List.copyOf(files)));
        }
        // The version is fixed at 1 because the check above accepts no other value; both lists are
        // stored as unmodifiable copies.
        return new BundleManifest(1, exportedAt, List.copyOf(drivers));
    }

    /**
     * A missing field and an explicit JSON null both give null; numbers and booleans are errors,
     * not converted to text.
     */
    private static String text(JsonNode node, String field) throws ManagerException {
        JsonNode value = node.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return null;
        }
        if (!value.isTextual()) {
            throw invalid("'" + field + "' is not a text");
        }
        return value.textValue();
    }

    /**
     * An absent field gives a missing node, which fails isArray just like a non-array value does.
     */
    private static JsonNode array(JsonNode node, String field) throws ManagerException {
        JsonNode value = node.path(field);
        if (!value.isArray()) {
            throw invalid("'" + field + "' is missing or not a list");
        }
        return value;
    }

    /**
     * Returns rather than throws, so callers write "throw invalid(...)" and the compiler still
     * sees that the branch ends.
     */
    private static ManagerException invalid(String why) {
        return new ManagerException("The bundle manifest is not valid: " + why + ".");
    }
}
