package de.velvonia.mgr;

/**
 * Eine Maven-Koordinate ohne Version.
 */
public record MavenArtifact(String groupId, String artifactId) {
}
