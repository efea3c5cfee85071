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
 * Writes a transport bundle: a zip containing {@code manifest.json}
 * plus {@code drivers/<name>/<jar>} for every item.
 * <p>
 * The target is written under a ".part" name and only moved into
 * place once the zip is complete, so an interrupted or canceled
 * export never leaves a file that looks like a finished bundle - and
 * if the move itself fails, the intact zip is kept under the ".part"
 * name and the cause is thrown.
 */
public final class BundleExporter {

	private static final Log log = Log.get(BundleExporter.class);

	private BundleExporter() {
	}

	/**
	 * Write a transport bundle.
	 * <p>
	 * Every driver file is checked before the first byte is written:
	 * a single file that is missing on disk aborts the export
	 * without producing a file.
	 *
	 * @param targetZip the bundle to write <b>(must not be null)</b>.
	 *     Anything already at this path is replaced.
	 * @param items the drivers to export <b>(must not be empty)</b>
	 * @param createdAt when the bundle was built <b>(must not be null)</b>
	 * @param listener the progress listener <b>(may be null)</b>
	 * @param canceled export was canceled <b>(may be null)</b>
	 * @return the written file <b>(never null)</b>
	 * @throws IllegalArgumentException if {@code items} is empty
	 * @throws IOException the driver files could not be read or the
	 *     zip not written (nothing is written to {@code targetZip})
	 */
	public static Path export(Path targetZip, List<ExportItem> items, Instant createdAt,
			ProgressListener listener, BooleanSupplier canceled) throws IOException {
		if (items == null || items.isEmpty()) {
			throw new IllegalArgumentException("Nothing selected to export.");
		}
		if (targetZip == null) {
			throw new IllegalArgumentException("targetZip must not be null");
		}

		long total = 0L;
		for (ExportItem item : items) {
			for (File f : item.getFiles()) {
				if (!f.isFile()) {
					throw new IOException("The driver file '" + f.getAbsolutePath() + "' for '"
							+ item.getDisplayName() + "' no longer exists on this machine - "
							+ "export canceled, nothing was written.");
				}
				// Sizes are summed before writing so the listener has a fixed denominator for the
				// whole export.
				total += f.length();
			}
		}

		// The ".part" file sits next to the target, so the final move stays within one directory.
		Path temp = targetZip.resolveSibling(targetZip.getFileName().toString() + ".part");
		boolean completed = false;
		try {
			List<DriverEntry> entries = new ArrayList<>();
			Set<String> dirs = new HashSet<>();
			// An array so copyAndDigest can advance one running count across all files; progress
			// is reported against the total of all files, not per file.
			long[] done = { 0L };

			try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(temp))) {
				for (ExportItem item : items) {
					// Example: "My-Driver.X" becomes "my_driver_x" and "-jdbc-" becomes "jdbc";
					// runs of other characters collapse into one underscore, and edge underscores
					// are trimmed.
					String dir = item.getArtifactId().toLowerCase(Locale.ROOT)
							.replaceAll("[^a-z0-9]+", "_").replaceAll("^_+", "").replaceAll("_+$", "");
					// An artifact id with no ASCII letter or digit collapses to an empty name.
					if (dir.isEmpty()) {
						dir = "driver";
					}
					String base = dir;
					int n = 2;
					// Repeated names get a counter: a second "jdbc" becomes "jdbc_2", a third
					// "jdbc_3", so no two drivers share a directory.
					while (!dirs.add(dir)) {
						dir = base + "_" + n++;
					}

					List<FileEntry> files = new ArrayList<>();
					for (File f : item.getFiles()) {
						String path = "drivers/" + dir + "/" + f.getName();
						// Checked before the entry is opened; throwing here still reaches the
						// finally below, which deletes the ".part" file.
						if (!Manifest.isSafePath(path)) {
							throw new IOException("The file name '" + f.getName() + "' of '"
									+ item.getDisplayName() + "' cannot be safely stored in a bundle - export canceled.");
						}
						out.putNextEntry(new ZipEntry(path));
						Checksum sum = copyAndDigest(f, out, total, done, listener, canceled);
						out.closeEntry();
						files.add(new FileEntry(path, sum));
					}
					entries.add(new DriverEntry(item.getGroupId(), item.getVersion(),
							item.getArtifactId(), item.getDisplayName(), item.getRepositoryName(),
							item.getSourceUrl(), item.getSha(), item.getNotes(), files));
				}

				// The manifest goes last because it needs the checksum of every file copied above.
				Manifest manifest = new Manifest(1, createdAt, entries);
				out.putNextEntry(new ZipEntry("manifest.json"));
				out.write(manifest.toJson().getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
			// Set only after the try-with-resources has closed the zip, so a failure while closing
			// also deletes the ".part" file.
			completed = true;
		} finally {
			if (!completed) {
				try {
					Files.deleteIfExists(temp);
				} catch (IOException ex) {
					log.warn("Could not delete the incomplete bundle {}", temp, ex);
				}
			}
		}

		// if this fails the complete zip stays under its ".part" name
		// and the caller gets the cause
		Files.move(temp, targetZip, StandardCopyOption.REPLACE_EXISTING);
		log.info("Exported {} driver entries to {}", items.size(), targetZip);
		return targetZip;
	}

	/**
	 * Stream {@code source} into {@code out}, hashing on the way.
	 * <p>
	 * The hash stored in the manifest must describe exactly the bytes
	 * in the zip, so it is computed from the same bytes.
	 */
	private static Checksum copyAndDigest(File source, OutputStream out, long total, long[] done,
			ProgressListener listener, BooleanSupplier canceled) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(ChecksumAlgorithm.SHA_256.getAlgorithmName());
		}
		catch (NoSuchAlgorithmException ex) {
			throw new IOException("SHA-256 not available", ex);
		}

		try (InputStream in = Files.newInputStream(source.toPath())) {
			byte[] buffer = new byte[65536];
			int read;
			while ((read = in.read(buffer)) > 0) {
				// Checked once per 64 KiB chunk; the exception ends the export and its finally
				// removes the partial zip.
				if (canceled != null && canceled.getAsBoolean()) {
					throw new DownloadCanceledException();
				}
				digest.update(buffer, 0, read);
				out.write(buffer, 0, read);
				done[0] += read;
				if (listener != null) {
					listener.update(done[0], total);
				}
			}
		}
		// SHA-256 gives 32 bytes, so this is 64 hex characters.
		return new Checksum(ChecksumAlgorithm.SHA_256, HexFormat.of().formatHex(digest.digest()));
	}
}
