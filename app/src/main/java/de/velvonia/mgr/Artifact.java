package de.velvonia.mgr;

/**
 * Eine Maven-Koordinate {@code groupId:artifactId:version[:classifier]}; der Classifier darf {@code null} sein.
 */
public record Artifact(String groupId, String artifactId, String version, String classifier) {

    /** Der Dateiname im Repository: {@code <artifactId>-<version>[-<classifier>].jar}. */
    public String fileName() {
        return artifactId + "-" + version + (classifier == null ? "" : "-" + classifier) + ".jar";
    }

    @Override
    public String toString() {
        return groupId + ":" + artifactId + ":" + version + (classifier == null ? "" : ":" + classifier);
    }
}
