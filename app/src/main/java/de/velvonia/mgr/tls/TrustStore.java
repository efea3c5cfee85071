package de.velvonia.mgr.tls;

import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Ein geoeffneter Truststore: Datei, Typ ("PKCS12" oder "JKS") und die enthaltenen Zertifikate.
 *
 * @see TrustStoreLoader#loadTrustStore(Path, char[])
 */
public record TrustStore(Path file, String type, List<X509Certificate> certificates) {

    public TrustStore {
        certificates = List.copyOf(certificates);
    }
}
