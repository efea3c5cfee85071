package de.velvonia.mgr;

import de.velvonia.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a driver bundle.
 *
 * <p>The bundle is a plain zip file. It contains a {@link BundleManifest} as {@code manifest.json}
 * plus the driver files under {@code drivers/<folder>/}.
 *
 * <p>Writing goes through a {@code .part} file that is renamed into place only once the zip has
 * been completely written. A canceled or failed export deletes the {@code .part} file and leaves
 * nothing at the target path.
 *
 * <p>GUI-free.
 */
public final class BundleWriter {

    private static final Log log = Log.get(BundleWriter.class);

    private BundleWriter() {
        // utility class
    }

    /**
     * Exports the given driver entries into {@code targetZip}.
     *
     * <p>The files are added to the zip as they are copied and hashed once (the SHA-256 becomes
     * the integrity reference of the bundle). A source file that vanished between selection and
     * export aborts the whole export.
     *
     * @param progressListener   receives the cumulative number of copied bytes and the total size;
     *                           may be {@code null}
     * @param waitHandler        cancel check; returning {@code true} aborts the transfer and
     *                           deletes the {@code .part} file
     * @return the final bundle path (equal to {@code targetZip})
     */
    public static Path exportBundle(Path targetZip, List<DriverSource2> selection,
        Instant exportedAt, ProgressListener progressListener,
        BooleanSupplier waitHandler) throws IOException {
        // An empty selection is rejected before any file is touched.
        if (selection == null || selection.isEmpty()) {
            throw new IllegalArgumentException("Nothing selected to export.");
        }
        if (targetZip == null) {
            throw new IllegalArgumentException("targetZip must not be null");
        }

        // ---- pre-flight: does EVERY selected source file still exist, and how large is it? ----
        long totalSize = 0L;
        // Every source is checked before the .part file is created, so a missing file aborts with
        // nothing written. totalSize is measured now; a file that grows afterwards pushes the
        // progress past the total.
        for (DriverSource2 source : selection) {
            for (File file : source.files()) {
                if (!file.isFile()) {
                    throw new IOException("The driver file '" + file.getAbsolutePath() + "' for '"
                        + source.displayName() + "' no longer exists on this machine - export canceled, nothing was written.");
                }
                totalSize += file.length();
            }
        }

        // The .part file sits in the target's own directory, so the final move stays within one
        // directory.
        Path part = targetZip.resolveSibling(targetZip.getFileName().toString() + ".part");
        try {
            List<BundleDriver> drivers = new ArrayList<>();
            Set<String> usedFolderNames = new HashSet<>();
            long[] bytesDone = {0L};
            try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(part))) {
                for (DriverSource2 source : selection) {
                    // Folder names inside the bundle are made unique with a numeric suffix.
                    String folderName = sanitizeFolderName(source.driverId());
                    String finalFolder = folderName;
                    int n = 2;
                    // HashSet.add returns false for a name already taken. Two ids that both
                    // sanitize to "postgresql" become "postgresql" and "postgresql_2".
                    while (!usedFolderNames.add(finalFolder)) {
                        finalFolder = folderName + "_" + n;
                        n++;
                    }

                    List<BundleFile> files = new ArrayList<>();
                    for (File file : source.files()) {
                        String entryName = "drivers/" + finalFolder + "/" + file.getName();
                        // This throw happens inside the try, so the catch below deletes the .part
                        // file.
                        if (!BundleManifest.isSafeEntryName(entryName)) {
                            throw new IOException("The file name '" + file.getName() + "' of '"
                                + source.displayName() + "' cannot be safely stored in a bundle - export canceled.");
                        }
                        zipOut.putNextEntry(new ZipEntry(entryName));
                        Checksum bundleFileChecksum =
                            copyWithChecksum(file, zipOut, totalSize, bytesDone, progressListener, waitHandler);
                        zipOut.closeEntry();
                        files.add(new BundleFile(entryName, bundleFileChecksum));
                    }
                    drivers.add(new BundleDriver(source.schemeModifier(), source.vendor(),
                        source.driverId(), source.displayName(), source.version(),
                        source.driverClass(), source.origin(), source.description(), files));
                }

                // The manifest is written last because the checksums exist only once every driver
                // file has been copied.
                BundleManifest manifest = new BundleManifest(
                    1, exportedAt,
                    drivers);
                zipOut.putNextEntry(new ZipEntry("manifest.json"));
                zipOut.write(manifest.toJson().getBytes(StandardCharsets.UTF_8));
                zipOut.closeEntry();
            }
        } catch (Throwable t) {
            // Complete or nothing: a canceled or broken export leaves no .part file behind.
            try {
                // The catch runs only after try-with-resources has closed the zip stream, so the
                // .part file is no longer open when it is deleted. The original Throwable is
                // rethrown unchanged.
                Files.deleteIfExists(part);
            } catch (IOException cleanupEx) {
                log.warn("Could not delete the incomplete bundle {}", part, cleanupEx);
            }
            throw t;
        }

        // Only now - zip written completely and closed - does the bundle take its final name.
        Files.move(part, targetZip, StandardCopyOption.REPLACE_EXISTING);
        log.info("Exported {} driver entries to {}", selection.size(), targetZip);
        return targetZip;
    }

    /**
     * Copies {@code file} into {@code zipOut} and hashes the bytes on the way through — one single
     * read pass serves both the bundle content and its integrity reference.
     */
    private static Checksum copyWithChecksum(File file, OutputStream zipOut,
        long totalSize, long[] bytesDone, ProgressListener progressListener,
        BooleanSupplier waitHandler) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(HashAlgorithm.SHA_256.getDisplayName());
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every JVM.
            throw new IOException("SHA-256 not available", e);
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            // InputStream.read returns -1 at end of stream; with a 64 kB buffer it never returns
            // 0.
            while ((read = in.read(buffer)) > 0) {
                // Cancellation is checked once per chunk, after the read but before the write. The
                // exception reaches the catch in exportBundle.
                if (waitHandler != null && waitHandler.getAsBoolean()) {
                    throw new DownloadCanceledException();
                }
                digest.update(buffer, 0, read);
                zipOut.write(buffer, 0, read);
                // bytesDone is shared across all files, so the progress is cumulative over the
                // whole export.
                bytesDone[0] += read;
                if (progressListener != null) {
                    progressListener.update(bytesDone[0], totalSize);
                }
            }
        }
        // HexFormat.of() produces lower-case hex.
        return new Checksum(HashAlgorithm.SHA_256, HexFormat.of().formatHex(digest.digest()));
    }

    /**
     * Folder name inside the bundle for one driver: the driver id in lower case, reduced to
     * {@code [a-z0-9_]} without leading or trailing underscores; {@code "driver"} if nothing is left.
     */
    private static String sanitizeFolderName(String driverId) {
        // Runs of non-alphanumeric characters, including existing underscores, collapse into a
        // single "_". For example, "SQL Server (2019)" becomes "sql_server_2019", and "..."
        // becomes "driver".
        String sanitized = driverId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_")
            .replaceAll("^_+", "").replaceAll("_+$", "");
        return sanitized.isEmpty() ? "driver" : sanitized;
    }
}
