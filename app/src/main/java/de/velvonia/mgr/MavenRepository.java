package de.velvonia.mgr;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Ein Maven-Repository, aus dem Treiber geladen werden. Es wird nur ueber HTTPS, nur von seinem eigenen Host und Port
 * und nie mit Anmeldedaten in der Adresse gelesen ({@link #checkFetchUri}).
 */
public final class MavenRepository {

    /** Die Vorgabe: Maven Central. */
    public static final URI MAVEN_CENTRAL = URI.create("https://repo1.maven.org/maven2/");

    /** Erlaubte Zeichen eines Koordinatenteils; Pfadtrenner und ".." koennen so nicht in Adresse und Dateiname. */
    private static final Pattern coordinatePart = Pattern.compile("[A-Za-z0-9_+-][A-Za-z0-9_.+-]*");

    private final String name;
    private final URI uri;

    /**
     * @param name Anzeigename fuer Meldungen
     * @param uri  Basisadresse, z. B. {@link #MAVEN_CENTRAL}
     * @throws IllegalArgumentException wenn die Adresse nicht HTTPS ist, keinen Host hat oder Anmeldedaten traegt
     */
    public MavenRepository(String name, URI uri) {
        if (uri == null || uri.getScheme() == null || !"https".equals(uri.getScheme().toLowerCase(Locale.ROOT))
            || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
            || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("The repository address '" + uri
                + "' is not usable: it must be an https:// address with a host and without user name, query or fragment.");
        }
        this.name = name;
        this.uri = uri.getRawPath() != null && uri.getRawPath().endsWith("/") ? uri : URI.create(uri + "/");
    }

    /** Maven Central unter {@link #MAVEN_CENTRAL}. */
    public static MavenRepository mavenCentral() {
        return new MavenRepository("Maven Central", MAVEN_CENTRAL);
    }

    public String getName() {
        return name;
    }

    public URI getUri() {
        return uri;
    }

    /**
     * Prueft eine Adresse, bevor sie abgerufen wird, und die Adresse, die nach Weiterleitungen geantwortet hat: nur
     * HTTPS, nur Host und Port dieses Repositorys, keine Anmeldedaten.
     *
     * @return {@code fetchUri} unveraendert
     */
    public URI checkFetchUri(URI fetchUri) throws IOException {
        if (fetchUri == null) {
            throw new IOException("No download address.");
        }
        String scheme = fetchUri.getScheme();
        if (scheme == null || !"https".equals(scheme.toLowerCase(Locale.ROOT))) {
            throw new IOException("Refusing to download from '" + fetchUri + "': only HTTPS is allowed.");
        }
        if (fetchUri.getRawUserInfo() != null) {
            throw new IOException("Refusing to download from an address that carries credentials.");
        }
        if (fetchUri.getHost() == null || !fetchUri.getHost().equalsIgnoreCase(uri.getHost())
            || portOf(fetchUri) != portOf(uri)) {
            throw new IOException("Refusing to download from '" + fetchUri + "': it is not on " + name + " ("
                + uri.getHost() + ").");
        }
        return fetchUri;
    }

    /** Die Adresse der Datei {@code <group als Pfad>/<artifactId>/<version>/<fileName>}. */
    public URI resolveUri(Artifact artifact) throws IOException {
        requireParts(artifact, String.valueOf(artifact.groupId()).split("\\.", -1));
        requireParts(artifact, artifact.artifactId(), artifact.version());
        if (artifact.classifier() != null) {
            requireParts(artifact, artifact.classifier());
        }
        return uri.resolve(artifact.groupId().replace('.', '/') + "/" + artifact.artifactId() + "/"
            + artifact.version() + "/" + artifact.fileName());
    }

    /** Die Adresse der Pruefsummen-Datei ({@code .sha512}, {@code .sha256}, {@code .sha1}) neben der Datei. */
    public URI resolveSidecarUri(Artifact artifact, HashAlgorithm algorithm) throws IOException {
        return URI.create(resolveUri(artifact) + "." + algorithm.getAlgorithmId());
    }

    private static void requireParts(Artifact artifact, String... parts) throws ManagerException {
        for (String part : parts) {
            if (part == null || !coordinatePart.matcher(part).matches() || part.contains("..")) {
                throw new ManagerException("'" + artifact + "' is not a valid Maven coordinate (group:artifact:version).");
            }
        }
    }

    private static int portOf(URI address) {
        return address.getPort() == -1 ? 443 : address.getPort();
    }
}
