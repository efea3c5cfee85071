package de.velvonia.mgr;

import de.velvonia.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Reads a driver bundle.
 *
 * <p>{@link #readManifest} only looks at {@code manifest.json}; it touches no driver file and
 * writes nothing. {@link #extractBundle} is where bytes become files: every file arrives through a
 * {@code .part} file, is checked against the checksum in the manifest and only then moved to its
 * final name. No relative path from the zip may point outside the target directory.
 *
 * <p>GUI-free.
 */
public final class BundleReader {

    private static final Log log = Log.get(BundleReader.class);

    private BundleReader() {
        // utility class
    }

    /**
     * Reads {@code manifest.json} out of the zip.
     *
     * @throws ManagerException if the file is not a valid zip or has no manifest
     */
    public static BundleManifest readManifest(Path bundleFile) throws IOException {
        // The zip is opened only to read this one entry, and try-with-resources closes it again
        // even when the manifest is missing or fails to parse.
        try (ZipFile zip = openZip(bundleFile)) {
            ZipEntry entry = zip.getEntry("manifest.json");
            if (entry == null) {
                throw new ManagerException(
                    "This file has no 'manifest.json' - it is not a SQL Data Lens driver bundle.");
            }
            String json;
            try (InputStream in = zip.getInputStream(entry)) {
                // The whole manifest is read into memory and decoded as UTF-8; its size is not
                // checked here.
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return BundleManifest.fromJson(json);
        }
    }

    /**
     * Extracts every file of every driver in the manifest into {@code dataLensDir}, each one checked
     * against the checksum in the manifest. The bytes arrive through a {@code .part} file.
     *
     * <p>A file the target holds already under the same name and with the same checksum is reused
     * instead of being written again.
     *
     * @param dataLensDir the folder where every file lands
     */
    public static List<ImportedFile> extractBundle(
        Path bundleFile, BundleManifest manifest, Path dataLensDir,
        ProgressListener progressListener, BooleanSupplier waitHandler) throws IOException {

        Files.createDirectories(dataLensDir);
        // Both sides of the zip-slip check must be absolute and normalized. Otherwise a relative
        // dataLensDir would never be a prefix of the resolved target.
        Path targetRoot = dataLensDir.toAbsolutePath().normalize();

        try (ZipFile zip = openZip(bundleFile)) {
            // ---- total size, for the overall progress
            long totalSize = 0L;
            // Missing entries and entries of unknown size (-1) add nothing to the total. A missing
            // entry fails later, in extractEntry.
            for (BundleDriver driver : manifest.drivers()) {
                for (BundleFile file : driver.files()) {
                    ZipEntry entry = zip.getEntry(file.entryName());
                    if (entry != null && entry.getSize() > 0L) {
                        totalSize += entry.getSize();
                    }
                }
            }

            // Cumulative reading position for the overall progress.
            long[] readSoFar = {0L};
            List<ImportedFile> imported = new ArrayList<>();
            // Files are extracted in manifest order. If one fails, the files already moved to
            // their final names stay where they are.
            for (BundleDriver driver : manifest.drivers()) {
                for (BundleFile file : driver.files()) {
                    imported.add(extractEntry(zip, driver, file, targetRoot,
                        totalSize, readSoFar, progressListener, waitHandler));
                }
            }
            return imported;
        }
    }

    private static ImportedFile extractEntry(ZipFile zip, BundleDriver driver, BundleFile file,
        Path targetRoot, long totalSize, long[] readSoFar,
        ProgressListener progressListener, BooleanSupplier waitHandler) throws IOException {
        ZipEntry entry = zip.getEntry(file.entryName());
        if (entry == null) {
            // The manifest names a file that is not in the zip.
            throw new ManagerException("The bundle manifest references '" + file.entryName()
                + "' but the file is not in the bundle - it is incomplete or damaged.");
        }

        // zip-slip guard: never write outside the target directory
        Path target = targetRoot.resolve(file.fileName()).normalize();
        // Path.startsWith compares whole name elements, so a sibling such as "data2" does not
        // count as inside "data".
        if (!target.startsWith(targetRoot)) {
            throw new ManagerException("The file name '" + file.fileName()
                + "' would write outside the target directory - rejected (zip-slip guard).");
        }

        // Reuse, not overwrite: same name and same checksum means it is already here.
        if (Files.isRegularFile(target)) {
            // The existing file is hashed with the manifest's algorithm, so the equals below
            // compares values of the same kind.
            Checksum existing = Checksum.ofFile(
                file.checksum().algorithm(), target);
            if (existing.equals(file.checksum())) {
                log.debug("Bundle import: '{}' already present with a matching checksum, reusing it",
                    target);
                readSoFar[0] += Math.max(entry.getSize(), 0L);
                if (progressListener != null) {
                    progressListener.update(readSoFar[0], totalSize);
                }
                return new ImportedFile(driver, file, target, true);
            }
        }

        // A different file under the same name is not overwritten either: use a free numbered
        // variant instead.
        Path dest = target;
        // Files.exists also matches a directory, so a directory under the target name leads to
        // numbering too. For example, "ojdbc.jar" becomes "ojdbc (2).jar", then "ojdbc (3).jar",
        // and so on.
        if (Files.exists(dest)) {
            String baseName = dest.getFileName().toString();
            int dot = baseName.lastIndexOf('.');
            String stem = dot < 0 ? baseName : baseName.substring(0, dot);
            // A name without a dot has no extension. ".hidden" splits into an empty stem and the
            // extension ".hidden", giving " (2).hidden".
            String ext = dot < 0 ? "" : baseName.substring(dot);
            Path parent = dest.getParent();
            int n = 2;
            Path candidate;
            do {
                candidate = parent.resolve(stem + " (" + n + ")" + ext);
                n++;
            } while (Files.exists(candidate));
            dest = candidate;
        }
        if (!dest.equals(target)) {
            log.info("Bundle import: '{}' already exists with different content - storing the imported file as '{}' instead",
                target, dest);
        }

        // Verify while reading, and only then move the .part to its final name.
        Path part = dest.resolveSibling(dest.getFileName().toString() + ".part");
        // The start position is captured before this entry. The listener then reports readBefore
        // plus the bytes of this entry against the bundle total.
        long readBefore = readSoFar[0];
        try (InputStream in = zip.getInputStream(entry)) {
            ProgressListener overall = progressListener == null ? null
                : (done, entryTotal) -> progressListener.update(readBefore + done, totalSize);
            DriverDownloader.copyVerifiedFile(in, part, entry.getSize(),
                file.checksum().algorithm(), file.checksum().hex(), overall, waitHandler);
        }
        // The counter advances by the declared size, not by the bytes actually read. The sum
        // therefore ends at totalSize, and an unknown size (-1) counts as 0.
        readSoFar[0] = readBefore + Math.max(entry.getSize(), 0L);

        // The move is reached only when copyVerifiedFile returned without throwing.
        Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING);
        return new ImportedFile(driver, file, dest, false);
    }

    /**
     * Opens the zip: a file that is not a zip yields a readable message instead of a raw
     * {@link ZipException}.
     */
    private static ZipFile openZip(Path bundleFile) throws IOException {
        try {
            // Only ZipException is rewrapped. Other IOExceptions, such as a missing file, pass
            // through unchanged.
            return new ZipFile(bundleFile.toFile());
        } catch (ZipException e) {
            throw new ManagerException("The file is not a valid bundle (or is damaged): "
                + e.getMessage(), e);
        }
    }
}
