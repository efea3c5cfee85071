package de.velvonia.mgr;

import de.velvonia.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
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
 * The network half of getting a driver: resolving what is published
 * and fetching it.
 * <p>
 * Resolving and downloading are separate steps. Resolving reads only
 * the small checksum files; the artifact itself is fetched afterwards.
 *
 * @see DriverDownloader
 */
public final class RepositoryDownloader {

	private static final Log log = Log.get(RepositoryDownloader.class);

	/** Request timeout for the small checksum requests. */
	private static final Duration timeout = Duration.ofSeconds(30);

	private RepositoryDownloader() {
	}

	/**
	 * Resolve what a repository publishes for a coordinate, without
	 * downloading the artifact.
	 *
	 * @param repository the repository configuration <b>(must not be null)</b>
	 * @param coordinate the artifact to resolve <b>(must not be null)</b>
	 * @param expectedChecksum a checksum entered by the user, or null
	 *     <b>(may be null)</b>
	 * @return the resolved file and its verifier <b>(never null)</b>
	 * @throws IOException the repository could not be read, does not
	 *     publish what is needed, or the two checksums disagree
	 */
	public static DriverResolution resolve(DriverRepository repository, ComponentCoordinates coordinate,
			String expectedChecksum, BooleanSupplier canceled, ProxyAuthenticator proxyAuthenticator) throws IOException {
		if (repository == null || coordinate == null) {
			throw new IllegalArgumentException("repository and coordinate must not be null");
		}
		URI uri = repository.verifyUri(repository.resolve(coordinate));

		// a malformed user checksum stops here, before any request is sent
		Checksum known = null;
		if (expectedChecksum != null && !expectedChecksum.isBlank()) {
			// Checksum.of answers null for text it cannot parse; that null becomes the error
			// below.
			known = Checksum.of(ChecksumAlgorithm.SHA_256, expectedChecksum);
			if (known == null) {
				throw new IOException(
						"The checksum you entered is not a SHA-256 value. It has to be exactly 64 hexadecimal "
						+ "characters. Leave the field empty to use the checksum published by the repository instead.");
			}
		}

		HttpClient client = DriverDownloader.createHttpClient(proxyAuthenticator);
		Checksum published;
		try {
			// With an entered checksum only its algorithm's sidecar is fetched, so both values are
			// compared in the same algorithm.
			published = findChecksum(client, repository, coordinate, known == null ? null : known.getAlgorithm(), canceled, proxyAuthenticator);
		}
		finally {
			// In a finally so the client is shut down even when the lookup throws or is canceled.
			client.shutdownNow();
		}

		if (known != null && published != null && !known.getHex().equals(published.getHex())) {
			log.error("Checksum conflict for {}: entered {}, repository publishes {}", coordinate, known, published);
			throw new DownloadVerificationException("The checksum you entered and the one published by "
					+ repository.getName() + " do not agree.\n\n"
					+ "  You entered   : " + known.getHex() + "\n"
					+ "  " + repository.getBaseUri().getHost() + " publishes: " + published.getHex() + "\n\n"
					+ "Nothing was downloaded. Either the version you mean is a different one, or the repository "
					+ "is serving something other than you expect - both are worth clearing up before this driver runs "
					+ "on your machine.");
		}

		// Outcomes: entered and published gives USER_SUPPLIED_CONFIRMED_BY_REPOSITORY, entered
		// only gives USER_SUPPLIED, published only gives REPOSITORY, and neither throws below.
		if (known != null) {
			return new DriverResolution(repository, coordinate, uri, known,
					published == null ? ChecksumSource.USER_SUPPLIED : ChecksumSource.USER_SUPPLIED_CONFIRMED_BY_REPOSITORY);
		}
		if (published != null) {
			return new DriverResolution(repository, coordinate, uri, published, ChecksumSource.REPOSITORY);
		}
		throw new IOException("No checksum is published for " + coordinate + " in " + repository.getName() + ".\n\n"
				+ "SQL Data Lens looked for " + coordinate.getFileBaseName() + ".sha512, .sha256 and .sha1 next to the "
				+ "artifact and found none of them. A driver that cannot be verified is not downloaded.\n\n"
				+ "Enter the expected SHA-256 yourself, or obtain the file from the vendor and add it with "
				+ "\"Select downloaded file...\".");
	}

	/**
	 * Fetch the artifact, checked against {@code resolution}.
	 * <p>
	 * The file only appears under its final name after the checksum
	 * has matched.
	 *
	 * @param resolution the resolved driver <b>(must not be null)</b>
	 * @param targetDir the directory to store the driver in <b>(must not be null)</b>
	 * @param listener the progress listener <b>(may be null)</b>
	 * @param canceled cancelation check <b>(may be null)</b>
	 * @return the verified file <b>(never null)</b>
	 * @throws IOException the download or verification failed
	 */
	public static Path download(DriverResolution resolution, Path targetDir, ProgressListener listener,
			BooleanSupplier canceled, ProxyAuthenticator proxyAuthenticator) throws IOException {
		if (resolution == null) {
			throw new IllegalArgumentException("resolution must not be null");
		}
		DriverRepository repository = resolution.getRepository();
		URI uri = repository.verifyUri(resolution.getUri());

		Files.createDirectories(targetDir);
		Path target = targetDir.resolve(resolution.getFileName());
		Path temp = targetDir.resolve(resolution.getFileName() + ".part");

		log.info("Fetching driver {} from {} (expecting {})",
				resolution.getCoordinate(), uri, resolution.getChecksum());

		HttpClient client = DriverDownloader.createHttpClient(proxyAuthenticator);
		try {
			// A null timeout sends the request without a response timeout; the 30-second limit
			// applies only to the checksum requests.
			HttpResponse<InputStream> response = send(client, uri, null, proxyAuthenticator);
			try (InputStream in = response.body()) {
				// verify the URI the response actually came from
				repository.verifyUri(response.uri());
				int status = response.statusCode();
				if (status == 200) {
					// Without a content-length header the total passed on is 0.
					long length = response.headers().firstValueAsLong("content-length").orElse(-1L);
					DriverDownloader.copyAndVerify(in, temp, Math.max(length, 0L),
							resolution.getChecksum().getAlgorithm(), resolution.getChecksum().getHex(),
							listener, canceled);
				}
				else if (status == 407) {
					throw DriverDownloader.createProxyAuthError(proxyAuthenticator, "");
				}
				else if (status == 404) {
					throw new IOException(resolution.getCoordinate() + " is not in " + repository.getName() + ".\n\n"
							+ "Looked for:\n    " + uri + "\n\n"
							+ "Check the group id, artifact id and version - a Maven coordinate is case sensitive.");
				}
				else if (status == 401 || status == 403) {
					throw new IOException(repository.getName() + " refused the request (HTTP " + status + "). "
							+ "SQL Data Lens does not send credentials to a driver repository. "
							+ "Use a repository that allows anonymous read access for this artifact.");
				}
				else {
					throw new IOException("The repository answered with HTTP " + status + " for " + uri
							+ " - the file was not downloaded.");
				}
			}
		}
		finally {
			client.shutdownNow();
		}

		// Only reached on HTTP 200, since every other status throws; the file under the final name
		// is replaced only after copyAndVerify returned.
		try {
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (FileSystemException ex) {
			throw new IOException("The verified file could not replace " + target.getFileName()
					+ " - it is most likely in use by an open connection. Disconnect the connections that use "
					+ "this driver and try again. The downloaded file is waiting as " + temp.getFileName() + ".", ex);
		}
		log.info("Driver {} verified ({} matches) and stored as {}",
				resolution.getCoordinate(), resolution.getChecksum().getAlgorithm().getAlgorithmName(), target);
		return target;
	}

	/**
	 * Send a request, turning the timeout into a message the user can
	 * act on.
	 */
	private static HttpResponse<InputStream> send(HttpClient client, URI uri, Duration responseTimeout,
			ProxyAuthenticator proxyAuthenticator) throws IOException {
		try {
			return client.send(
					responseTimeout == null ? DriverDownloader.createRequest(uri) : DriverDownloader.createRequestWithTimeout(uri, responseTimeout),
					HttpResponse.BodyHandlers.ofInputStream());
		}
		catch (HttpTimeoutException ex) {
			throw new IOException("The request to " + uri + " timed out. "
					+ "If you are behind a company proxy, configure it under Tools > Settings... > Network and restart.", ex);
		}
		catch (ConnectException | UnknownHostException ex) {
			throw new IOException("Could not reach " + uri.getHost() + ". "
					+ "Check the repository address, your network and - if you use one - the proxy settings "
					+ "under Tools > Settings... > Network.", ex);
		}
		catch (InterruptedException ex) {
			// The interrupt flag is restored so callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new DownloadCanceledException();
		}
		catch (IOException ex) {
			// The more specific IOException subclasses are caught above; this catch has to stay
			// after them.
			throw DriverDownloader.translateTransferError(ex, proxyAuthenticator);
		}
	}

	/**
	 * The first checksum the repository publishes, trying only the
	 * algorithm the user pinned if there is one.
	 */
	private static Checksum findChecksum(HttpClient client, DriverRepository repository, ComponentCoordinates coordinate,
			ChecksumAlgorithm only, BooleanSupplier canceled, ProxyAuthenticator proxyAuthenticator) throws IOException {
		// Answers null when no usable sidecar body is available, so the loop below moves on to the
		// next algorithm.
		TextReader reader = algorithm -> {
			if (canceled != null && canceled.getAsBoolean()) {
				throw new DownloadCanceledException();
			}
			URI uri = repository.verifyUri(repository.resolve(coordinate, algorithm));
			HttpResponse<InputStream> response = send(client, uri, timeout, proxyAuthenticator);
			try (InputStream in = response.body()) {
				repository.verifyUri(response.uri());
				if (response.statusCode() == 407) {
					throw DriverDownloader.createProxyAuthError(proxyAuthenticator, "");
				}
				// Any status other than 200 and 407 counts as "not published" for this algorithm.
				if (response.statusCode() != 200) {
					log.debug("No {} checksum at {} (HTTP {})", algorithm.getAlgorithmName(), uri, response.statusCode());
					return null;
				}
				// bounded so a repository that answers an unknown URI
				// with a page, instead of a 404, cannot fill the heap
				ByteArrayOutputStream out = new ByteArrayOutputStream(128);
				byte[] buffer = new byte[512];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
					// Checked after each write, so up to 4096 plus one 512-byte chunk is held; for
					// example 4000 bytes followed by a full chunk gives 4512 and the sidecar is
					// dropped.
					if (out.size() > 4096) {
						return null;
					}
				}
				return out.toString(StandardCharsets.UTF_8);
			}
		};

		// a sidecar is not trusted for its mere presence: parsing has to decide
		ChecksumAlgorithm[] algorithms = only == null ? ChecksumAlgorithm.values() : new ChecksumAlgorithm[] { only };
		// Algorithms are tried in ChecksumAlgorithm declaration order, stopping at the first that
		// parses.
		for (ChecksumAlgorithm algorithm : algorithms) {
			String raw = reader.read(algorithm);
			// Also called with null when no sidecar was read; the warning below is for a sidecar
			// that was read but did not parse.
			Checksum checksum = Checksum.of(algorithm, raw);
			if (checksum != null) {
				return checksum;
			}
			if (raw != null) {
				log.warn("The {} sidecar does not contain a usable checksum - ignoring it", algorithm.getAlgorithmName());
			}
		}
		// Null leaves the decision to resolve, which fails unless the user entered a checksum.
		return null;
	}
}
