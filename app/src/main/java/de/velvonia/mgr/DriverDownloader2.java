package de.velvonia.mgr;

import de.velvonia.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Resolves, downloads and verifies JDBC drivers from a Maven repository.
 *
 * <p>{@link #resolveChecksum} determines the checksum of an artifact <em>before</em> the download;
 * {@link #fetchDriver} then downloads the file and verifies it against that checksum.
 *
 * <p>GUI-free.
 */
public final class DriverDownloader2 {

    private static final Log log = Log.get(DriverDownloader2.class);

    private static final Duration requestTimeout = Duration.ofSeconds(30);

    private DriverDownloader2() {
        // utility class
    }

    /**
     * Resolves which file would be fetched for {@code coordinate} from {@code repository} and what
     * its checksum is — without downloading the file itself.
     *
     * <p>The checksum is read from sidecar files next to the artifact, one per
     * {@link HashAlgorithm}, in the order of {@link HashAlgorithm#values()}; a missing sidecar is
     * the normal case, not an error. The first usable one wins.
     *
     * <p>If {@code userProvidedChecksum} is given, it has to be a SHA-256 value and only the
     * SHA-256 sidecar is read. A conflict between the two terminates the resolution.
     *
     * @param proxyAuthenticator passed on to the HTTP client and the proxy error handling
     * @throws DownloadCanceledException if {@code waitHandler} signals a cancellation
     * @throws DriverVerificationException on a conflict between entered and published checksum
     * @throws IOException if the network fails or no checksum exists and none was entered
     */
    public static DriverResolution resolveChecksum(MavenRepository repository, Artifact coordinate,
        String userProvidedChecksum, BooleanSupplier waitHandler,
        ProxyAuthenticator proxyAuthenticator) throws IOException {
        if (repository == null || coordinate == null) {
            throw new IllegalArgumentException("repository and coordinate must not be null");
        }

        // The artifact URI passes checkFetchUri before any request is sent.
        URI fileUri = repository.checkFetchUri(repository.resolveUri(coordinate));

        // ---- the entered checksum has to be a usable value before anything goes on the wire
        Checksum askedFor = null;
        // A blank entry counts as no checksum entered.
        if (userProvidedChecksum != null && !userProvidedChecksum.isBlank()) {
            askedFor = Checksum.parse(
                HashAlgorithm.SHA_256, userProvidedChecksum);
            if (askedFor == null) {
                throw new IOException(
                    "The checksum you entered is not a SHA-256 value. It has to be exactly 64 hexadecimal "
                        + "characters. Leave the field empty to use the checksum published by the repository instead.");
            }
        }

        // The client is created only after the entered checksum has been validated. It is shut
        // down in the finally below, also on cancel and on errors.
        HttpClient client = DriverDownloader.createHttpClient(proxyAuthenticator);
        Checksum published = null;
        try {
            // With an entered checksum only the sidecar of its algorithm is read.
            SidecarReader reader = algorithm -> {
                // Cancellation is checked before each sidecar request, not while its body streams.
                if (waitHandler != null && waitHandler.getAsBoolean()) {
                    throw new DownloadCanceledException();
                }
                URI sidecar = repository.checkFetchUri(repository.resolveSidecarUri(coordinate, algorithm));
                // Sidecar requests carry the 30 s timeout. The file download in fetchDriver passes
                // null and uses the request without a timeout.
                HttpResponse<InputStream> response = sendRequest(client, sidecar, requestTimeout, proxyAuthenticator);
                try (InputStream body = response.body()) {
                    // The URI reached after redirects is checked as well.
                    repository.checkFetchUri(response.uri());
                    // A 407 is tested before the generic non-200 branch, so a proxy that needs
                    // authentication is not mistaken for a missing sidecar.
                    if (response.statusCode() == HttpURLConnection.HTTP_PROXY_AUTH) {
                        throw DriverDownloader.proxyAuthError(proxyAuthenticator, "");
                    }
                    if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                        // A missing sidecar is the normal case.
                        log.debug("No {} checksum at {} (HTTP {})", algorithm.getDisplayName(), sidecar,
                            response.statusCode());
                        return null;
                    }
                    // Sidecars are small; the 4 kB cap keeps a hostile one from streaming
                    // megabytes into memory.
                    ByteArrayOutputStream text = new ByteArrayOutputStream(128);
                    byte[] buffer = new byte[512];
                    int read;
                    while ((read = body.read(buffer)) > 0) {
                        text.write(buffer, 0, read);
                        // The size is checked after each write, so at most 4096 + 512 bytes are
                        // held. An oversized body returns null and is treated like a missing
                        // sidecar, without a warning.
                        if (text.size() > 4096) {
                            return null;
                        }
                    }
                    return text.toString(StandardCharsets.UTF_8);
                }
            };
            // Algorithm of the entered checksum only; otherwise all of them.
            HashAlgorithm[] schemes = askedFor != null
                ? new HashAlgorithm[] {askedFor.algorithm()}
                : HashAlgorithm.values();
            for (HashAlgorithm algorithm : schemes) {
                String body = reader.read(algorithm);
                Checksum found = Checksum.parse(algorithm, body);
                if (found != null) {
                    published = found;
                    break;
                }
                // A non-null body that does not parse means the sidecar exists but is unusable.
                // Only this case is logged.
                if (body != null) {
                    // A sidecar exists, but holds no usable checksum. Try the next algorithm.
                    log.warn("The {} sidecar does not contain a usable checksum - ignoring it", algorithm.getDisplayName());
                }
            }
        } finally {
            client.shutdownNow();
        }

        // Comparing the hex strings is meaningful because both values are SHA-256 whenever
        // askedFor is set.
        if (askedFor != null && published != null
            && !askedFor.hex().equals(published.hex())) {
            log.error("Checksum conflict for {}: entered {}, repository publishes {}", coordinate, askedFor, published);
            throw new DriverVerificationException("The checksum you entered and the one published by "
                + repository.getName() + " do not agree.\n\n"
                + "  You entered   : " + askedFor.hex() + "\n"
                + "  " + repository.getUri().getHost() + " publishes: " + published.hex() + "\n\n"
                + "Nothing was downloaded. Either the version you mean is a different one, or "
                + "the repository is serving something other than you expect - both are worth "
                + "clearing up before this driver runs on your machine.");
        }

        if (askedFor != null) {
            // The user has decided; a matching repository checksum confirms it, a missing one is
            // not an error.
            ChecksumSource source = published == null
                ? ChecksumSource.USER_SUPPLIED
                : ChecksumSource.USER_SUPPLIED_CONFIRMED_BY_REPOSITORY;
            return new DriverResolution(repository, coordinate, fileUri,
                askedFor, source);
        }
        // Reached only when nothing was entered and no sidecar gave a checksum. The download is
        // refused before it starts.
        if (published == null) {
            throw new IOException("No checksum is published for " + coordinate + " in "
                + repository.getName() + ".\n\n"
                + "SQL Data Lens looked for " + coordinate.fileName()
                + ".sha512, .sha256 and .sha1 next to the artifact and found none of them. "
                + "A driver that cannot be verified is not downloaded.\n\n"
                + "Enter the expected SHA-256 yourself, or obtain the file from the vendor and add it with \"Select downloaded file...\".");
        }
        return new DriverResolution(repository, coordinate, fileUri,
            published, ChecksumSource.REPOSITORY);
    }

    /**
     * Downloads the file of {@code resolution} into {@code targetDir} through a {@code .part} file
     * that is verified against the resolved checksum and only then moved to its final name.
     *
     * @param progressListener receives the progress of the download; the size passed on is the
     *                         {@code Content-Length} announced by the server ({@code 0} if it is
     *                         unknown); may be {@code null}
     * @param waitHandler      cancel check, polled while bytes stream
     * @return the path of the verified driver in {@code targetDir}
     * @throws DownloadCanceledException   on cancel
     * @throws IOException                 on network problems (incl. HTTP status) or when the
     *                                     verified file cannot take its final name
     */
    public static Path fetchDriver(DriverResolution resolution, Path targetDir,
        ProgressListener progressListener, BooleanSupplier waitHandler,
        ProxyAuthenticator proxyAuthenticator) throws IOException {
        if (resolution == null) {
            throw new IllegalArgumentException("resolution must not be null");
        }

        // The resolution may come from elsewhere; the fetch URI is checked again.
        MavenRepository repository = resolution.repository();
        // The repository's own check is applied to the stored URI before anything is sent.
        URI fileUri = repository.checkFetchUri(resolution.fileUri());
        Files.createDirectories(targetDir);
        Path driverFile = targetDir.resolve(resolution.fileName());
        // The .part file lies beside the final name in targetDir, so the move below stays in one
        // directory.
        Path downloadFile = targetDir.resolve(resolution.fileName() + ".part");
        log.info("Fetching driver {} from {} (expecting {})", resolution.coordinate(), fileUri, resolution.checksum());

        HttpClient client = DriverDownloader.createHttpClient(proxyAuthenticator);
        try {
            // A null timeout selects the plain request, unlike the 30 s used for sidecars.
            HttpResponse<InputStream> response = sendRequest(client, fileUri, null, proxyAuthenticator);
            try (InputStream body = response.body()) {
                // The URI reached after redirects is checked as well.
                repository.checkFetchUri(response.uri());
                int status = response.statusCode();
                Artifact coordinate = resolution.coordinate();
                if (status != HttpURLConnection.HTTP_OK) {
                    // A 407 is tested first, so a proxy problem gets the proxy message rather than
                    // the generic HTTP one.
                    if (status == HttpURLConnection.HTTP_PROXY_AUTH) {
                        throw DriverDownloader.proxyAuthError(proxyAuthenticator, "");
                    }
                    if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                        throw new IOException(coordinate + " is not in " + repository.getName() + ".\n\n"
                            + "Looked for:\n"
                            + "    " + fileUri + "\n\n"
                            + "Check the group id, artifact id and version - a Maven coordinate is case sensitive.");
                    }
                    if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                        || status == HttpURLConnection.HTTP_FORBIDDEN) {
                        throw new IOException(repository.getName() + " refused the request (HTTP " + status + "). "
                            + "SQL Data Lens does not send credentials to a driver repository. Use a repository that allows anonymous read access for this artifact.");
                    }
                    throw new IOException("The repository answered with HTTP " + status
                        + " for " + fileUri + " - the file was not downloaded.");
                }

                // A missing Content-Length gives -1, which is clamped to 0 below as "size
                // unknown".
                long contentLength = response.headers().firstValueAsLong("content-length").orElse(-1L);
                DriverDownloader.copyVerifiedFile(body, downloadFile, Math.max(contentLength, 0L),
                    resolution.checksum().algorithm(), resolution.checksum().hex(),
                    progressListener, waitHandler);
            }
        } finally {
            // The client is shut down before the rename, whether the transfer succeeded or not.
            client.shutdownNow();
        }

        // Only a verified file goes to the final name.
        try {
            // REPLACE_EXISTING overwrites an earlier driver of the same name. If the move fails,
            // the verified .part file stays in targetDir.
            Files.move(downloadFile, driverFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (FileSystemException renameEx) {
            // A failed replace is reported as the file being in use.
            throw new IOException("The verified file could not replace " + driverFile.getFileName()
                + " - it is most likely in use by an open connection. Disconnect the connections "
                + "that use this driver and try again. The downloaded file is waiting as "
                + downloadFile.getFileName() + ".", renameEx);
        }
        log.info("Driver {} verified ({} matches) and stored as {}",
            resolution.coordinate(), resolution.checksum().algorithm().getDisplayName(), driverFile);
        return driverFile;
    }

    /**
     * Sends a GET request and maps the send-side failure modes to readable messages; other I/O
     * errors go through {@link DriverDownloader#translateTransferError}.
     */
    private static HttpResponse<InputStream> sendRequest(HttpClient client, URI uri,
        Duration timeout, ProxyAuthenticator proxyAuthenticator) throws IOException {
        try {
            HttpRequest request = timeout == null
                ? DriverDownloader.createRequest(uri)
                : DriverDownloader.createRequestWithTimeout(uri, timeout);
            return client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (HttpTimeoutException timeoutEx) {
            throw new IOException("The request to " + uri + " timed out. If you are behind a "
                + "company proxy, configure it under Tools > Settings... > Network and restart.", timeoutEx);
        } catch (ConnectException | UnknownHostException connectEx) {
            throw new IOException("Could not reach " + uri.getHost() + ". Check the repository "
                + "address, your network and - if you use one - the proxy settings under "
                + "Tools > Settings... > Network.", connectEx);
        } catch (InterruptedException interruptedEx) {
            // The interrupt flag is restored before the cancel is raised, so callers further up
            // still see the interrupt.
            Thread.currentThread().interrupt();
            // reported as a cancel, not as an error
            throw new DownloadCanceledException();
        } catch (IOException ioEx) {
            // Only IOExceptions not matched by the more specific catches above reach this branch.
            throw DriverDownloader.translateTransferError(ioEx, proxyAuthenticator);
        }
    }
}
