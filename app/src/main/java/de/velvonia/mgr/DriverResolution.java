package de.velvonia.mgr;

import java.net.URI;

/**
 * Was {@link DriverDownloader2#resolveChecksum} fuer einen Treiber ermittelt hat: woher die Datei kommt und gegen welche
 * Pruefsumme sie geprueft wird.
 *
 * @param source woher die Pruefsumme stammt
 */
public record DriverResolution(MavenRepository repository, Artifact coordinate, URI fileUri, Checksum checksum,
    ChecksumSource source) {

    /** Der Dateiname, unter dem der Treiber abgelegt wird. */
    public String fileName() {
        return coordinate.fileName();
    }
}
