package de.velvonia.mgr.tls;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Ergebnis eines TLS-Handshakes: die Kette des Servers (Leaf zuerst), Protokoll und Cipher-Suite.
 *
 * @see TlsCertificateFetcher#fetchServerCertificates(String, int, int)
 */
public record TlsProbeResult(String host, int port, List<X509Certificate> chain, String protocol,
                             String cipherSuite) {

    public TlsProbeResult {
        chain = List.copyOf(chain);
    }
}
