package de.velvonia.mgr;

import java.nio.file.Path;

/**
 * Eine beim Bundle-Import abgelegte Datei.
 *
 * @param target wo die Datei liegt
 * @param reused {@code true}, wenn dort schon eine gleiche Datei lag und nichts geschrieben wurde
 */
public record ImportedFile(BundleDriver driver, BundleFile file, Path target, boolean reused) {
}
