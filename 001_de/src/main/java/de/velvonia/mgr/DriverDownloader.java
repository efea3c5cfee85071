/*
 * Fetches a catalogue driver jar over HTTPS from an allow-listed host and keeps it only when its
 * size and SHA-256 checksum match the entry. download checks the entry and address, sends a GET
 * through a client built per call, and rechecks the address reached after redirects, the status
 * and the announced length. It then passes the body to copyAndVerify, which streams it into a
 * sibling ".part" file while hashing and deletes that file on any failure. Only after verification
 * and client shutdown is the part file moved over the final name, so an earlier copy stays until a
 * verified replacement exists.
 */
package de.velvonia.mgr;

import de.velvonia.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * Loads a driver from the JDBC-driver catalogue, accepting it only when its
 * checksum matches.
 */
public final class DriverDownloader {
   private static final Log log = Log.get(DriverDownloader.class);

   /**
    * The only hosts the downloader will contact.
    */
   private static final Set<String> trustedHosts = Set.of("repo1.maven.org");

   /**
    * Applies to opening the connection only; the whole request is bounded separately by
    * downloadTimeout, which createRequest sets on each request.
    */
   private static final Duration connectTimeout = Duration.ofSeconds(20);
   private static final Duration downloadTimeout = Duration.ofMinutes(10);

   private DriverDownloader() {
   }

   /**
    * Requires a non-null, downloadable entry; listener, cancelRequested and proxyAuthenticator may
    * be null because each use of them is null-checked. Returns the final path, which is targetDir
    * resolved with the entry's file name.
    */
   public static Path download(DriverDownload entry, Path targetDir, ProgressListener listener,
                               BooleanSupplier cancelRequested, ProxyAuthenticator proxyAuthenticator) throws IOException {
      if (entry == null) {
         throw new IllegalArgumentException("entry must not be null");
      }
      if (!entry.isDownloadable()) {
         throw new IllegalArgumentException("Driver '" + entry.getName()
               + "' is not available for download - it must be obtained from the vendor (" + entry.getVendorUri() + ")");
      }

      // Runs before any directory is created or connection opened, so a rejected address leaves
      // the disk untouched.
      final URI uri = validateDownloadUri(entry.getDownloadUri());

      Files.createDirectories(targetDir);
      final Path target = targetDir.resolve(entry.getFileName());
      // The download lands in this sibling first; writing into the same directory keeps the later
      // move on one file system, and an existing driver of the same name stays in place if
      // verification fails.
      final Path partFile = targetDir.resolve(entry.getFileName() + ".part");

      log.info("Downloading driver '{}' {} from {}", entry.getName(), entry.getVersion(), uri);
      final URI uriCopy = uri;
      final HttpRequest request = createRequest(uri);

      // A fresh client per download, carrying the proxy authenticator; the finally block below
      // shuts it down whether the transfer succeeds or throws.
      final HttpClient client = createHttpClient(proxyAuthenticator);
      try {
         final HttpResponse<InputStream> response;
         try {
            response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
         } catch (final HttpTimeoutException e) {
            throw new IOException(withNetworkHint("The download timed out", uri), e);
         } catch (final ConnectException | UnknownHostException e) {
            throw new IOException(withNetworkHint("Could not reach " + uri.getHost(), uri), e);
         } catch (final InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so callers higher
            // up still see it, then reports the interrupt as a cancellation.
            Thread.currentThread().interrupt();
            throw new DownloadCanceledException();
         } catch (final IOException e) {
            // Any other transfer failure passes through translateTransferError, which turns it
            // into a cancellation when the proxy sign-in was aborted and otherwise returns it
            // unchanged.
            throw translateTransferError(e, proxyAuthenticator);
         }
         try (InputStream in = response.body()) {
            // The address after redirects must pass the same checks.
            validateDownloadUri(response.uri());

            // Checked after the address check, so a redirect to a foreign host is reported as such
            // even if that host also answered 407.
            if (response.statusCode() == 407) {
               throw createProxyAuthError(proxyAuthenticator, " Alternatively download " + entry.getFileName()
                     + " yourself from " + entry.getVendorUri() + " and add it with \"Select downloaded file...\".");
            }
            // Only 200 is accepted; other 2xx codes such as 206 are rejected as well.
            if (response.statusCode() != 200) {
               throw new IOException("The server answered with HTTP " + response.statusCode() + " for " + uri
                     + " - the file could not be downloaded.");
            }

            // Yields -1 when the header is absent. Example: the server announces 1,000 bytes but
            // the entry expects 2,000, so the download stops here before copyAndVerify opens the
            // part file; if either side is unknown, only the byte count in copyAndVerify checks
            // the size.
            final long announced = response.headers().firstValueAsLong("content-length").orElse(-1L);
            if (announced >= 0 && entry.getSizeBytes() > 0 && announced != entry.getSizeBytes()) {
               throw new DownloadVerificationException("The server announced " + announced + " bytes for "
                     + entry.getFileName() + ", but " + entry.getSizeBytes() + " bytes were expected. Nothing was written to disk.");
            }

            // The algorithm is fixed to SHA-256; a null checksum on the entry still lets the body
            // stream, but copyAndVerify then fails verification and deletes the part file.
            copyAndVerify(in, partFile, entry.getSizeBytes(), ChecksumAlgorithm.SHA_256, entry.getChecksum(),
                  listener, cancelRequested);
         }
      } finally {
         // Runs before the move, so the client is shut down whether the copy succeeded or threw.
         client.shutdownNow();
      }

      try {
         // Reached only after copyAndVerify returned normally; REPLACE_EXISTING overwrites an
         // older jar of the same name.
         Files.move(partFile, target, StandardCopyOption.REPLACE_EXISTING);
      } catch (final FileSystemException e) {
         // The verified part file is left in place here, since the delete in copyAndVerify only
         // covers failures inside that method.
         throw new IOException("The verified file could not replace " + target.getFileName()
               + " - it is most likely in use by an open connection. Disconnect the connections that use this "
               + "driver and try again. The downloaded file is waiting as " + partFile.getFileName() + ".", e);
      }
      log.info("Driver '{}' {} verified (SHA-256 matches) and stored as {}", entry.getName(), entry.getVersion(), target);
      return target;
   }

   /**
    * Rejects any address that is not a plain HTTPS address on a
    * {@linkplain #trustedHosts trusted host}. Applied to the address of the
    * catalogue entry and again to the address the download actually resolved
    * to after redirects.
    *
    * @throws IOException if the address is not acceptable
    */
   private static URI validateDownloadUri(final URI uri) throws IOException {
      if (uri == null) {
         throw new IOException("No download address for this driver.");
      }
      final String scheme = uri.getScheme();
      // The scheme is compared case-insensitively, so "HTTPS" passes while "http" and a missing
      // scheme never do.
      if (scheme == null || !"https".equals(scheme.toLowerCase(Locale.ROOT))) {
         throw new IOException("Refusing to download from '" + uri
               + "': only HTTPS is allowed. This cannot be turned off.");
      }
      // An address carrying user info, such as a user name and password before the host, is
      // refused outright.
      if (uri.getUserInfo() != null) {
         throw new IOException("Refusing to download from an address that carries credentials.");
      }
      final String host = uri.getHost();
      // Exact, case-insensitive host match: subdomains of an allowed host are not accepted, and an
      // address without a parsable host (getHost returns null) fails here.
      if (host == null || !trustedHosts.contains(host.toLowerCase(Locale.ROOT))) {
         throw new IOException("Refusing to download from host '" + host
               + "': not one of the trusted driver sources " + trustedHosts + ".");
      }
      // -1 means no explicit port; an explicit 443 passes, while for example 8443 is rejected.
      if (uri.getPort() != -1 && uri.getPort() != 443) {
         throw new IOException("Refusing to download from '" + uri + "': unexpected port.");
      }
      return uri;
   }

   /**
    * Creates the {@link HttpClient} for one download, using the JDK's default
    * {@link ProxySelector} and the proxy authenticator, if any.
    *
    * <p>The returned client must be shut down by the caller.</p>
    */
   static HttpClient createHttpClient(ProxyAuthenticator proxyAuthenticator) {
      // NORMAL follows redirects except from HTTPS to HTTP; wherever redirects lead, download
      // still rechecks response.uri() with validateDownloadUri. The JDK default proxy selector
      // supplies the proxy.
      final HttpClient.Builder builder = HttpClient.newBuilder()
            .connectTimeout(connectTimeout)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .proxy(ProxySelector.getDefault());
      final java.net.Authenticator authenticator =
            (proxyAuthenticator == null ? null : proxyAuthenticator.getAuthenticator());
      // The builder gets an authenticator only when the proxy authenticator supplies one.
      if (authenticator != null) {
         builder.authenticator(authenticator);
      }
      return builder.build();
   }

   /**
    * Builds the {@link IOException} for a 407 - the user name and password were
    * cancelled, or they were refused.
    */
   static IOException createProxyAuthError(ProxyAuthenticator proxyAuthenticator, final String hint) {
      // A sign-in the user cancelled is reported as a cancelled download rather than as an
      // authentication error.
      if (proxyAuthenticator != null && proxyAuthenticator.isCancelled()) {
         return new DownloadCanceledException();
      }
      // Read before clearOnRetry is called, so the message reflects whether credentials had
      // already been tried and refused.
      final boolean retrying = (proxyAuthenticator != null)
            && proxyAuthenticator.isRetrying();
      if (proxyAuthenticator != null) {
         proxyAuthenticator.clearOnRetry();
      }
      final String cause = retrying
            ? "The HTTP proxy did not accept the user name and password (407 - proxy authentication required)."
            : "The HTTP proxy requires authentication and none could be supplied (407).";
      // The hint is appended as given, so callers start it with a space, as download does.
      return new IOException(cause
            + " You can store the proxy user name and password under Tools > Settings... > Network."
            + hint);
   }

   /**
    * Maps a failed transfer to a clear error. If the proxy sign-in was
    * cancelled, the failure is reported as a cancelled download.
    */
   static IOException translateTransferError(IOException ex, ProxyAuthenticator proxyAuthenticator) {
      if (proxyAuthenticator != null && proxyAuthenticator.isCancelled()) {
         log.info("The transfer ended because the proxy sign-in was canceled");
         return new DownloadCanceledException();
      }
      return ex;
   }

   /**
    * Builds the request for {@code uri}: a plain {@code GET} with the download timeout.
    */
   static HttpRequest createRequest(final URI uri) {
      return createRequestWithTimeout(uri, downloadTimeout);
   }

   /**
    * Kept separate from createRequest so a caller can send the same plain GET with a different
    * timeout.
    */
   static HttpRequest createRequestWithTimeout(final URI uri, final Duration timeout) {
      return HttpRequest.newBuilder(uri).timeout(timeout).GET().build();
   }

   /**
    * Streams {@code body} into {@code target} while hashing it, verifies the
    * hash, and deletes the partial file on any failure.
    */
   static void copyAndVerify(InputStream body, Path target, long expectedSize, ChecksumAlgorithm algorithm, String expectedHex, ProgressListener listener, BooleanSupplier cancelRequested) throws IOException {
      // Fails before the target is opened, so no file is created.
      if (algorithm == null) {
         throw new DownloadVerificationException(
               "No checksum algorithm was given for this download, so it cannot be verified and was not started.");
      }

      final MessageDigest digest;
      try {
         digest = MessageDigest.getInstance(algorithm.getAlgorithmName());
      } catch (final NoSuchAlgorithmException e) {
         throw new IOException(algorithm.getAlgorithmName() + " not available", e);
      }
      try {
         long received = 0;
         // Opening with default options creates the part file or truncates one left over from an
         // earlier attempt.
         try (OutputStream out = Files.newOutputStream(target)) {
            final byte[] buffer = new byte[65_536];
            int read;
            // read blocks until at least one byte arrives and returns -1 at end of stream, which
            // ends the loop; each chunk is at most 64 KiB.
            while ((read = body.read(buffer)) > 0) {
               // Cancellation is polled once per chunk after the read, so the chunk just read is
               // dropped and the outer catch deletes the partial file.
               if (cancelRequested != null && cancelRequested.getAsBoolean()) {
                  throw new DownloadCanceledException();
               }
               received += read;
               // The cap of 268,435,456 bytes holds regardless of the expected size and is checked
               // before the chunk is hashed or written.
               if (received > 256L * 1024 * 1024) {
                  throw new IOException("The download exceeded the size limit of 256 MB and was stopped.");
               }
               digest.update(buffer, 0, read);
               out.write(buffer, 0, read);
               if (listener != null) {
                  // The entry's size is passed through as the total, so listeners must treat 0 or
                  // less as unknown.
                  listener.update(received, expectedSize);
               }
            }
         }

         // Runs after the output stream is closed. Example: expected 5,000 and received 4,999, so
         // the file is rejected and deleted; with expectedSize 0 only the checksum guards the
         // content.
         if (expectedSize > 0 && received != expectedSize) {
            throw new DownloadVerificationException(
                  "Expected " + expectedSize + " bytes but received " + received + ". The file was discarded.");
         }

         final byte[] digestBytes = digest.digest();
         final String receivedHex = HexFormat.of().formatHex(digestBytes);
         // Throws when no usable checksum is on file, but only after the whole body was
         // downloaded; the received hex goes into the message.
         final byte[] expectedBytes = expectedChecksumBytes(algorithm, expectedHex, receivedHex);
         // Compares raw bytes rather than strings, so upper- or lowercase hex on file makes no
         // difference.
         if (!MessageDigest.isEqual(expectedBytes, digestBytes)) {
            log.error("Checksum mismatch for {}: expected {} {}, got {}", target.getFileName(),
                  algorithm.getAlgorithmName(), expectedHex, receivedHex);
            throw new DownloadVerificationException("The downloaded file does not match the expected "
                  + algorithm.getAlgorithmName() + " checksum.\nExpected: " + expectedHex
                  + "\nReceived: " + receivedHex
                  + "\nThe file was discarded and NOT added as a driver. Do not use it.");
         }
      } catch (final Throwable t) {
         // Catching Throwable covers cancellation, verification failures, I/O errors and unchecked
         // exceptions alike. A failed delete is only logged, so the original error is what
         // propagates, and precise rethrow lets t be thrown while the method declares only
         // IOException.
         try {
            Files.deleteIfExists(target);
         } catch (final IOException e) {
            log.warn("Could not delete the incomplete download {}", target, e);
         }
         throw t;
      }
   }

   private static byte[] expectedChecksumBytes(ChecksumAlgorithm algorithm, String expectedHex, String receivedHex)
         throws DownloadVerificationException {
      // A null value, or one whose length differs from the algorithm's hex length, is refused
      // without parsing.
      if (expectedHex == null || expectedHex.length() != algorithm.getHexLength()) {
         throw new DownloadVerificationException("No usable " + algorithm.getAlgorithmName()
               + " checksum is on file for this driver, so the download cannot be verified and was discarded (received: "
               + receivedHex + ").");
      }
      try {
         // parseHex throws IllegalArgumentException on any non-hex character, which is turned into
         // a verification failure below.
         return HexFormat.of().parseHex(expectedHex);
      } catch (final IllegalArgumentException e) {
         throw new DownloadVerificationException("The checksum on file for this driver is not a valid "
               + algorithm.getAlgorithmName() + " value, so the download was discarded.");
      }
   }

   /**
    * Appends a hint on manual download and proxy settings to a network error
    * message.
    */
   private static String withNetworkHint(final String message, final URI uri) {
      // Appends the address and two ways out: configuring the proxy in the settings, or adding a
      // manually downloaded file.
      return message + " (" + uri + "). If you are behind a company proxy, configure it under "
            + "Tools > Settings... > Network and restart, or download the file yourself and add it with "
            + "\"Select downloaded file...\".";
   }
}
