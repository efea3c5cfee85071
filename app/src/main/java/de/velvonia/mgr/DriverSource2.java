package de.velvonia.mgr;

import java.io.File;
import java.util.List;

/**
 * Ein eingerichteter Treiber, wie ihn {@link BundleWriter#exportBundle} in ein Bundle schreibt.
 *
 * @param files die Treiberdateien (Jars), die mitgenommen werden
 */
public record DriverSource2(String schemeModifier, String vendor, String driverId, String displayName, String version,
    String driverClass, DriverSource origin, String description, List<File> files) {
}
