package de.velvonia.mgr.tls;

import de.velvonia.log.Log;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * @see TlsProbeResult
 */
public final class TlsCertificateFetcher {

    private static final Log logger = Log.get(TlsCertificateFetcher.class);

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 10_000;

    private TlsCertificateFetcher() {
    }

    /**
     * Baut eine TLS-Verbindung auf und liefert die Zertifikatskette des Servers sowie Protokoll und Cipher-Suite.
     * Die Kette wird ohne Vertrauenspruefung gelesen.
     *
     * @param pHost Hostname oder IP-Adresse; fuer IP-Adressen wird kein SNI gesetzt.
     * @param pPort 1..65535.
     * @throws IllegalArgumentException wenn der Host leer ist oder der Port ausserhalb von 1..65535 liegt.
     */
    public static TlsProbeResult fetchServerCertificates(final String pHost, final int pPort,
                                                         @SuppressWarnings("unused") final int pKeineNamen) throws TlsConnectionException {
        if (pHost == null || pHost.isBlank()) {
            throw new IllegalArgumentException("host darf nicht leer sein");
        }
        if (pPort < 1 || pPort > 65535) {
            throw new IllegalArgumentException("port liegt ausserhalb von 1..65535: " + pPort);
        }

        final String lHost = pHost.trim();

        // Der TrustManager merkt sich die Kette und akzeptiert jedes Zertifikat, damit auch
        // nicht vertrauenswuerdige Ketten gelesen werden koennen.
        final CapturingTrustManager lTrustManager = new CapturingTrustManager();
        final SSLSocketFactory lSocketFactory;
        try {
            final SSLContext lContext = SSLContext.getInstance("TLS");
            lContext.init(null, new TrustManager[]{lTrustManager}, null);
            lSocketFactory = lContext.getSocketFactory();
        } catch (final GeneralSecurityException e) {
            throw new TlsConnectionException(TlsErrorCode.INTERNAL_ERROR,
                    "This Java runtime could not set up a TLS client: " + e.getMessage(), e);
        }

        // Zuerst die TCP-Verbindung, damit Verbindungsfehler von TLS-Fehlern getrennt gemeldet werden.
        try (Socket lSozket = new Socket()) {
            try {
                lSozket.connect(new InetSocketAddress(lHost, pPort), CONNECT_TIMEOUT_MS);
            } catch (final SocketTimeoutException e) {
                throw connectionFailure(lHost, pPort, "the connection attempt timed out after "
                        + CONNECT_TIMEOUT_MS + " ms", e);
            } catch (final ConnectException e) {
                throw connectionFailure(lHost, pPort, "the connection was refused - nothing is listening "
                        + "on that port", e);
            } catch (final UnknownHostException e) {
                throw connectionFailure(lHost, pPort, "the host name could not be resolved", e);
            } catch (final NoRouteToHostException e) {
                throw connectionFailure(lHost, pPort, "there is no route to that host", e);
            } catch (final IOException e) {
                throw connectionFailure(lHost, pPort, e.getMessage(), e);
            }

            final SSLSocket lTlsSocket;
            try {
                lTlsSocket = (SSLSocket) lSocketFactory.createSocket(lSozket, lHost, pPort, false);
            } catch (final IOException e) {
                throw new TlsConnectionException(TlsErrorCode.HANDSHAKE_FAILED,
                        "The TCP connection to " + lHost + ":" + pPort + " was accepted, but the TLS "
                                + "handshake failed. That port most likely does not speak TLS - for an "
                                + "InterSystems superserver, check 'SSL/TLS support level' in the "
                                + "Management Portal."
                                + " (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")",
                        e);
            }

            try (lTlsSocket) {
                lTlsSocket.setUseClientMode(true);

                // Lesetimeout fuer den Handshake
                lTlsSocket.setSoTimeout(READ_TIMEOUT_MS);

                // SNI nur fuer Hostnamen, nicht fuer IP-Literale
                if (HostNameVerifier.isIpAddress(lHost)) {
                    logger.debug("Kein SNI fuer {} - IP-Literale sind als server_name unzulaessig (RFC 6066)",
                            lHost);
                } else {
                    try {
                        final SSLParameters lSslParams = lTlsSocket.getSSLParameters();
                        lSslParams.setServerNames(List.of(new SNIHostName(lHost)));
                        lTlsSocket.setSSLParameters(lSslParams);
                    } catch (final IllegalArgumentException e) {
                        // Name als server_name unzulaessig - ohne SNI weiter
                        logger.debug("Kein SNI fuer {} - der Name ist als server_name unzulaessig: {}",
                                lHost, e.toString());
                    }
                }

                try {
                    lTlsSocket.startHandshake();
                } catch (final SocketTimeoutException e) {
                    throw new TlsConnectionException(TlsErrorCode.HANDSHAKE_FAILED,
                            "The TCP connection to " + lHost + ":" + pPort + " was accepted, but there "
                                    + "was no answer to the TLS handshake within " + READ_TIMEOUT_MS
                                    + " ms. Most likely that port does not speak TLS - for an InterSystems "
                                    + "superserver, check 'SSL/TLS support level' in the Management Portal. "
                                    + "A packet filter that swallows the reply produces the same picture.",
                            e);
                } catch (SSLException | EOFException e) {
                    throw new TlsConnectionException(TlsErrorCode.HANDSHAKE_FAILED,
                            "The TCP connection to " + lHost + ":" + pPort + " was accepted, but the TLS "
                                    + "handshake failed. That port most likely does not speak TLS - for an "
                                    + "InterSystems superserver, check 'SSL/TLS support level' in the "
                                    + "Management Portal."
                                    + " (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")",
                            e);
                } catch (final IOException e) {
                    throw new TlsConnectionException(TlsErrorCode.HANDSHAKE_FAILED,
                            "The TCP connection to " + lHost + ":" + pPort + " was accepted, but the TLS "
                                    + "handshake failed. That port most likely does not speak TLS - for an "
                                    + "InterSystems superserver, check 'SSL/TLS support level' in the "
                                    + "Management Portal."
                                    + " (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")",
                            e);
                }

                final SSLSession lSession = lTlsSocket.getSession();

                // Kette bevorzugt aus dem TrustManager, sonst aus der Sitzung
                final List<X509Certificate> lKette = extractPeerChain(lTrustManager, lSession, lHost, pPort);

                final TlsProbeResult lErgebnis = new TlsProbeResult(lHost, pPort, lKette,
                        lSession.getProtocol(), lSession.getCipherSuite());
                logger.info("TLS-Zertifikat von {}:{} geholt - {} Zertifikat(e), {} / {}, Leaf-Fingerprint {}",
                        lHost, pPort, lKette.size(), lSession.getProtocol(), lSession.getCipherSuite(),
                        CertificateFingerprints.fingerprintOf(lKette.get(0)));
                return lErgebnis;
            }
        } catch (final IOException e) {
            throw new TlsConnectionException(TlsErrorCode.HANDSHAKE_FAILED,
                    "The TCP connection to " + lHost + ":" + pPort + " was accepted, but the TLS "
                            + "handshake failed. That port most likely does not speak TLS - for an "
                            + "InterSystems superserver, check 'SSL/TLS support level' in the "
                            + "Management Portal."
                            + " (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")",
                    e);
        }
    }

    /**
     * Liefert die vom TrustManager gemerkte Kette, sonst die Peer-Zertifikate der Sitzung.
     */
    private static List<X509Certificate> extractPeerChain(final CapturingTrustManager pTrustManager,
                                                          final SSLSession pSession,
                                                          final String pHost,
                                                          final int pPort)
            throws TlsConnectionException {
        final List<X509Certificate> lGemerkt = pTrustManager.getChain();
        if (!lGemerkt.isEmpty()) {
            return lGemerkt;
        }

        final List<X509Certificate> lKette = new ArrayList<>();
        try {
            for (final Certificate lZ : pSession.getPeerCertificates()) {
                if (lZ instanceof X509Certificate) {
                    lKette.add((X509Certificate) lZ);
                }
            }
        } catch (final SSLException e) {
            // Sitzung ohne Peer-Zertifikate
            logger.debug("Sitzung zu {}:{} hat keine Peer-Zertifikate: {}", pHost, pPort, e.toString());
        }

        if (lKette.isEmpty()) {
            throw new TlsConnectionException(TlsErrorCode.INTERNAL_ERROR,
                    "The TLS handshake with " + pHost + ":" + pPort + " succeeded ("
                            + pSession.getProtocol() + " / " + pSession.getCipherSuite()
                            + "), but the peer did not present a usable X.509 certificate chain. There is "
                            + "nothing to inspect and nothing to trust.",
                    null);
        }
        return lKette;
    }

    private static TlsConnectionException connectionFailure(final String pHost, final int pPort,
                                                            final String pGrund,
                                                            final Throwable pUrsache) {
        return new TlsConnectionException(TlsErrorCode.CONNECTION_FAILED,
                "The server " + pHost + ":" + pPort + " could not be reached: " + pGrund
                        + ". Check the host name and the port - this has nothing to do with TLS yet.",
                pUrsache);
    }
}
