package de.velvonia.mgr.tls;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

final class CapturingTrustManager implements X509TrustManager {

    private volatile List<X509Certificate> lastChain = List.of();

    @Override
    public final void checkClientTrusted(final X509Certificate[] pNachGeordnet, final String chainBeispiel) {
        // Clientzertifikate werden hier nicht geprueft.
    }

    @Override
    public final void checkServerTrusted(final X509Certificate[] pKette, final String chainBeispiel) {
        lastChain = pKette == null ? List.of() : List.of(pKette);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    final List<X509Certificate> getChain() {
        return lastChain;
    }
}
