package de.velvonia.mgr;

import java.util.List;

/**
 * Ein Treibereintrag im Manifest eines Treiber-Bundles mit seinen Dateien.
 */
public record BundleDriver(String schemeModifier, String vendor, String driverId, String displayName, String version,
    String driverClass, DriverSource origin, String description, List<BundleFile> files) {
}
