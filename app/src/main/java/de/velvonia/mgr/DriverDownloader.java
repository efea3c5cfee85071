package de.velvonia.mgr;

import de.velvonia.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Downloads drivers over HTTPS from trusted hosts and verifies their SHA-256
 * checksum before they are stored under their real name, see
 * {@link #copyVerifiedFile}.
 */
public final class DriverDownloader {

	private static final Log log = Log.get(DriverDownloader.class);

	/**
	 * The only hosts a driver may ever be downloaded from.
	 */
	private static final Set<String> trustedHosts = Set.of("repo1.maven.org"); //$NON-NLS-1$

	/**
	 * Bounds only the connection setup; the request timeout is set separately.
	 */
	private static final Duration connectTimeout = Duration.ofSeconds(20);

	/** A whole driver never needs more than this many minutes - bounds a silently stalling transfer. */
	private static final Duration downloadTimeout = Duration.ofMinutes(10);

	private DriverDownloader() {
	}

	/**
	 * Downloads the driver file denoted by the entry into a target
	 * directory and verifies its SHA-256 checksum - the file is only stored
	 * under its real name once the checksum matches. The partial file is
	 * deleted again on a failure during the transfer or verification.
	 *
	 * Blocking - call from a background thread, never on the Swing EDT.
	 *
	 * @param entry the driver to download
	 * @param targetDir target directory (created if not yet existing)
	 * @param progress receives (bytes so far, expected bytes)
	 * @param cancelRequested asked between transferred blocks - {@code true}
	 *        stops the download and ends with {@link DownloadCanceledException}
	 * @param proxyAuthenticator answers proxy sign-in requests, may be {@code null}
	 * @return the verified file inside the target directory
	 * @throws DownloadCanceledException when cancelled by the user
	 * @throws IOException on network, write or integrity problems
	 */
	public static Path download(DriverEntry entry, Path targetDir, ProgressListener progress,
			BooleanSupplier cancelRequested, ProxyAuthenticator proxyAuthenticator) throws IOException {
		if (entry == null) {
			throw new IllegalArgumentException("entry must not be null"); //$NON-NLS-1$
		}
		if (!entry.isDownloadable()) {
			throw new IllegalArgumentException("Driver '" + entry.getName() //$NON-NLS-1$
					+ "' is not available for download - it must be obtained from the vendor (" //$NON-NLS-1$
					+ entry.getVendorUrl() + ")"); //$NON-NLS-1$
		}
		// Validated before any directory or file is created.
		URI uri = validateDownloadUri(entry.getDownloadUri());

		Files.createDirectories(targetDir);
		Path target = targetDir.resolve(entry.getFileName());
		// Example: "driver.jar" is written as "driver.jar.part". A leftover .part file from an
		// earlier attempt is overwritten.
		Path partFile = targetDir.resolve(entry.getFileName() + ".part"); //$NON-NLS-1$

		log.info("Downloading driver '{}' {} from {}", entry.getName(), entry.getVersion(), uri); //$NON-NLS-1$
		URI downloadUri = uri;

		HttpRequest request = createRequestWithTimeout(uri, downloadTimeout);
		// Redirects are followed; the https and host rules are enforced
		// on the address that actually answered.
		HttpClient client = createHttpClient(proxyAuthenticator);
		try {
			HttpResponse<InputStream> response;
			try {
				// Returns once the headers arrive; the body is read from the stream below.
				response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
			} catch (HttpTimeoutException e) {
				throw new IOException(networkErrorMessage("The download timed out", uri), e); //$NON-NLS-1$
			} catch (ConnectException | UnknownHostException e) {
				throw new IOException(networkErrorMessage("Could not reach " + uri.getHost(), uri), e); //$NON-NLS-1$
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers further up still see the interrupt.
				Thread.currentThread().interrupt();
				throw new DownloadCanceledException();
			} catch (IOException e) {
				// a canceled proxy sign-in stays a cancel
				throw translateTransferError(e, proxyAuthenticator);
			}
			try (InputStream in = response.body()) {
				// The address that finally answered must pass the same checks.
				validateDownloadUri(response.uri());
				// Checked before the general status check, so a proxy demand gets its own message.
				if (response.statusCode() == 407) {
					throw proxyAuthError(proxyAuthenticator,
							" Alternatively download " + entry.getFileName() + " yourself from " //$NON-NLS-1$ //$NON-NLS-2$
									+ entry.getVendorUrl() + " and add it with \"Select downloaded file...\"."); //$NON-NLS-1$
				}
				if (response.statusCode() != 200) { // OK
					throw new IOException("The server answered with HTTP " + response.statusCode() //$NON-NLS-1$
							+ " for " + uri + " - the file could not be downloaded."); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// Checked before the first byte lands on disk: an announced
				// size that differs from the expected one is rejected early.
				long announced = response.headers().firstValueAsLong("content-length").orElse(-1); //$NON-NLS-1$
				// Skipped without a content-length header (-1) or without an expected size (0 or
				// less). Example: 1048576 announced against 1048000 expected is rejected.
				if (announced >= 0 && entry.getSize() > 0 && announced != entry.getSize()) {
					throw new DriverVerificationException("The server announced " + announced //$NON-NLS-1$
							+ " bytes for " + entry.getFileName() + ", but " + entry.getSize() //$NON-NLS-1$ //$NON-NLS-2$
							+ " bytes were expected. Nothing was written to disk."); //$NON-NLS-1$
				}
				// Written to the .part file; it gets the real name only after verification.
				copyVerifiedFile(in, partFile, entry.getSize(),
						HashAlgorithm.SHA_256, entry.getChecksum(), progress, cancelRequested);
			}
		} finally {
			// Releases the client also after a failure or cancel.
			client.shutdownNow();
		}
		// Target and .part file are siblings in the same directory.
		try {
			// Both paths are in the same directory, so this is a rename. REPLACE_EXISTING
			// overwrites an older copy of the driver.
			Files.move(partFile, target, StandardCopyOption.REPLACE_EXISTING);
		} catch (FileSystemException e) {
			// The verified file is kept as .part file when the target is in use.
			throw new IOException("The verified file could not replace " //$NON-NLS-1$
					+ target.getFileName()
					+ " - it is most likely in use by an open connection. Disconnect the connections that use this driver and try again. The downloaded file is waiting as " //$NON-NLS-1$
					+ partFile.getFileName() + ".", e); //$NON-NLS-1$
		}
		log.info("Driver '{}' {} verified (SHA-256 matches) and stored as {}", entry.getName(), entry.getVersion(), //$NON-NLS-1$
				target);
		return target;
	}

	/**
	 * Restricts downloads to https-URIs on the trusted hosts:
	 * other schemes (file, ftp, data) are rejected - else a {@code file:}
	 * address could copy local files.
	 */
	private static URI validateDownloadUri(URI uri) throws IOException {
		if (uri == null) {
			throw new IOException("No download address for this driver."); //$NON-NLS-1$
		}
		String scheme = uri.getScheme();
		// The scheme is compared case-insensitively, so "HTTPS" passes too.
		if (scheme == null || !"https".equals(scheme.toLowerCase(Locale.ROOT))) { //$NON-NLS-1$
			throw new IOException("Refusing to download from '" + uri //$NON-NLS-1$
					+ "': only HTTPS is allowed. This cannot be turned off."); //$NON-NLS-1$
		}
		// No address with user info is ever downloaded from.
		if (uri.getUserInfo() != null) {
			throw new IOException("Refusing to download from an address that carries credentials."); //$NON-NLS-1$
		}
		String host = uri.getHost();
		// A URI without a host, such as an opaque one, is rejected.
		if (host == null || !trustedHosts.contains(host.toLowerCase(Locale.ROOT))) {
			throw new IOException("Refusing to download from host '" + host //$NON-NLS-1$
					+ "': not one of the trusted driver sources " + trustedHosts + "."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// -1 means no explicit port, which is 443 for https; any other explicit port is refused.
		if (uri.getPort() != -1 && uri.getPort() != 443) {
			throw new IOException("Refusing to download from '" + uri + "': unexpected port."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return uri;
	}

	/**
	 * Creates the download client: system default proxy, normal redirects
	 * and the proxy authenticator, if one is given.
	 */
	static HttpClient createHttpClient(ProxyAuthenticator authenticator) {
		// Redirect.NORMAL never follows a redirect from https to http. The system proxy settings
		// apply through ProxySelector.getDefault().
		HttpClient.Builder builder = HttpClient.newBuilder()
				.connectTimeout(connectTimeout)
				.followRedirects(HttpClient.Redirect.NORMAL)
				.proxy(ProxySelector.getDefault());
		Authenticator ans = (authenticator == null) ? null : authenticator.getAuthenticator();
		if (ans != null) {
			builder.authenticator(ans);
		}
		return builder.build();
	}

	/**
	 * The error after a 407, or a cancel when the user canceled the proxy
	 * sign-in. The caller appends its own hint after the shared sentence.
	 */
	static IOException proxyAuthError(ProxyAuthenticator authenticator, String continuation) {
		// A canceled sign-in is checked first, so it ends as a cancel rather than a 407 error.
		if (authenticator != null && authenticator.isCanceled()) {
			return new DownloadCanceledException();
		}
		// Read before clearAfterAttempt() is called.
		boolean triedLogin = authenticator != null && authenticator.hasAttempted();
		if (authenticator != null) {
			authenticator.clearAfterAttempt();
		}
		String head = triedLogin
				? "The HTTP proxy did not accept the user name and password (407 - proxy authentication required)." //$NON-NLS-1$
				: "The HTTP proxy requires authentication and none could be supplied (407)."; //$NON-NLS-1$
		return new IOException(head
				+ " You can store the proxy user name and password under Tools > Settings... > Network." //$NON-NLS-1$
				+ continuation);
	}

	/**
	 * Maps a transfer error to a cancel when the user canceled the proxy
	 * sign-in; otherwise returns it unchanged.
	 */
	static IOException translateTransferError(IOException e, ProxyAuthenticator authenticator) {
		if (authenticator != null && authenticator.isCanceled()) {
			log.info("The transfer ended because the proxy sign-in was canceled"); //$NON-NLS-1$
			return new DownloadCanceledException();
		}
		return e;
	}

	/**
	 * Uses the default ten-minute request timeout.
	 */
	static HttpRequest createRequest(URI uri) {
		return createRequestWithTimeout(uri, downloadTimeout);
	}

	static HttpRequest createRequestWithTimeout(URI uri, Duration downloadTimeout) {
		return HttpRequest.newBuilder(uri)
				.timeout(downloadTimeout)
				.GET()
				.build();
	}

	/**
	 * The .part file survives only when size and checksum match; every failure deletes it and
	 * rethrows the original error.
	 */
	static void copyVerifiedFile(InputStream in, Path partFile, long expectedSize,
			HashAlgorithm hashAlgorithm, String expectedHex,
			ProgressListener progress, BooleanSupplier cancelRequested) throws IOException {
		// Without an algorithm the download cannot be verified, so it is not started.
		if (hashAlgorithm == null) {
			throw new DriverVerificationException("No checksum algorithm was given for this download, " //$NON-NLS-1$
					+ "so it cannot be verified and was not started."); //$NON-NLS-1$
		}
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(hashAlgorithm.getDisplayName());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(hashAlgorithm.getDisplayName() + " not available", e); //$NON-NLS-1$
		}
		long downloaded = 0;
		try {
			try (OutputStream out = Files.newOutputStream(partFile)) {
				// 65536-byte (64 KiB) blocks.
				final byte[] buffer = new byte[65536];
				int read;
				while ((read = in.read(buffer)) > 0) {
					// Polled once per block, so a read that blocks delays the cancel until data or
					// end of stream arrives.
					if (cancelRequested != null && cancelRequested.getAsBoolean()) {
						throw new DownloadCanceledException();
					}
					downloaded += read;
					// 268435456 = 256 × 1024 × 1024. Checked before the block is written, so no
					// more than 256 MB reach the disk.
					if (downloaded > 268435456L) { // 256 MB
						throw new IOException("The download exceeded the size limit of 256 MB and was stopped."); //$NON-NLS-1$
					}
					digest.update(buffer, 0, read);
					out.write(buffer, 0, read);
					if (progress != null) {
						progress.update(downloaded, expectedSize);
					}
				}
			}
			// Skipped when expectedSize is 0 or less; then only the checksum decides.
			if (expectedSize > 0 && downloaded != expectedSize) {
				throw new DriverVerificationException("Expected " + expectedSize + " bytes but received " //$NON-NLS-1$ //$NON-NLS-2$
						+ downloaded + ". The file was discarded."); //$NON-NLS-1$
			}

			// The stream is closed at this point, so the digest covers exactly the bytes written.
			byte[] computed = digest.digest();
			String computedHex = HexFormat.of().formatHex(computed);
			// The pinned checksum is checked for length and hex format first,
			// so a bad value gives a clear message instead of a stack trace.
			byte[] expectedBytes = expectedChecksumBytes(hashAlgorithm, expectedHex, computedHex);
			if (!MessageDigest.isEqual(expectedBytes, computed)) {
				log.error("Checksum mismatch for {}: expected {} {}, got {}", partFile.getFileName(), //$NON-NLS-1$
						hashAlgorithm.getDisplayName(), expectedHex, computedHex);
				throw new DriverVerificationException("The downloaded file does not match the expected " //$NON-NLS-1$
						+ hashAlgorithm.getDisplayName() + " checksum.\n" //$NON-NLS-1$
						+ "Expected: " + expectedHex + "\n" //$NON-NLS-1$ //$NON-NLS-2$
						+ "Received: " + computedHex + "\n" //$NON-NLS-1$ //$NON-NLS-2$
						+ "The file was discarded and NOT added as a driver. Do not use it."); //$NON-NLS-1$
			}
		} catch (Throwable e) {
			// Catching Throwable also removes the file on runtime exceptions and errors; the
			// rethrow keeps the original type.
			try {
				Files.deleteIfExists(partFile);
			} catch (IOException deleteError) {
				log.warn("Could not delete the incomplete download {}", partFile, deleteError); //$NON-NLS-1$
			}
			throw e;
		}
	}

	/**
	 * Turns the pinned checksum into raw bytes with an explanatory error instead of
	 * a stack trace - wrong length for the algorithm, or not hex at all.
	 */
	private static byte[] expectedChecksumBytes(HashAlgorithm hashAlgorithm, String expectedHex, String computedHex)
			throws DriverVerificationException {
		// Rejects a null checksum, or one whose length differs from getDigestLength(), before any
		// parsing.
		if (expectedHex == null || expectedHex.length() != hashAlgorithm.getDigestLength()) {
			throw new DriverVerificationException("No usable " + hashAlgorithm.getDisplayName() //$NON-NLS-1$
					+ " checksum is on file for this driver, so the download cannot be verified and was discarded" //$NON-NLS-1$
					+ " (received: " + computedHex + ")."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			// parseHex throws IllegalArgumentException on an odd length or a non-hex character.
			return HexFormat.of().parseHex(expectedHex);
		} catch (IllegalArgumentException e) {
			throw new DriverVerificationException("The checksum on file for this driver is not a valid " //$NON-NLS-1$
					+ hashAlgorithm.getDisplayName() + " value, so the download was discarded."); //$NON-NLS-1$
		}
	}

	/** Adds a hint about the proxy settings and the manual download. */
	private static String networkErrorMessage(String what, URI uri) {
		return what + " (" + uri + ")." //$NON-NLS-1$ //$NON-NLS-2$
				+ " If you are behind a company proxy, configure it under Tools > Settings... > Network and restart," //$NON-NLS-1$
				+ " or download the file yourself and add it with \"Select downloaded file...\"."; //$NON-NLS-1$
	}
}
