package de.velvonia.mgr;

/**
 * Eine Datei eines Treiber-Bundles: ihr Eintrag im Zip ({@code drivers/<ordner>/<datei>}) und ihre Pruefsumme.
 */
public record BundleFile(String entryName, Checksum checksum) {

    /** Der letzte Teil des Eintragsnamens, unter dem die Datei beim Import abgelegt wird. */
    public String fileName() {
        return entryName.substring(entryName.lastIndexOf('/') + 1);
    }
}
