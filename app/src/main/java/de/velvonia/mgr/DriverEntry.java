package de.velvonia.mgr;

import java.net.URI;
import java.util.Locale;

/**
 * One driver of the driver list, together with its pinned integrity data
 * (checksum and size).
 */
public final class DriverEntry {

	/**
	 * Immutable; both URIs are parsed once in the constructor.
	 */
	private final String id;
	private final String name;
	private final String version;
	private final String fileName;
	private final URI downloadUri;
	private final String checksum;
	private final long size;
	private final String description;
	private final URI vendorUrl;
	private final int availability;

	DriverEntry(String id, String name, String version, String fileName,
			String downloadUri, String checksum, long size, String description,
			String vendorUrl, int availability) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.fileName = fileName;
		// A null download address is kept as null and means there is no direct download.
		this.downloadUri = downloadUri == null ? null : URI.create(downloadUri);
		// Lower-cased so the pinned value reads like the lower-case hex produced for the computed
		// checksum.
		this.checksum = checksum == null ? null : checksum.toLowerCase(Locale.ROOT);
		this.size = size;
		this.description = description;
		// vendorUrl is required: URI.create throws NullPointerException on null and
		// IllegalArgumentException on a malformed address.
		this.vendorUrl = URI.create(vendorUrl);
		this.availability = availability;
	}

	public final String getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final String getVersion() {
		return version;
	}

	public final String getFileName() {
		return fileName;
	}

	/**
	 * Download address - {@code null} when there is no direct download,
	 * see {@link #getVendorUrl()}.
	 */
	public final URI getDownloadUri() {
		return downloadUri;
	}

	/**
	 * Lower-case hex checksum pinned to this entry.
	 */
	public final String getChecksum() {
		return checksum;
	}

	/** Expected size in bytes (used for the progress meter and as an integrity check). */
	public final long getSize() {
		return size;
	}

	/** Short description of the driver. */
	public final String getDescription() {
		return description;
	}

	/** The driver vendor's page. */
	public final URI getVendorUrl() {
		return vendorUrl;
	}

	/**
	 * Whether the driver may be downloaded automatically.
	 */
	public final boolean isDownloadable() {
		// Only entries with the AUTO_DOWNLOAD availability pass the check in
		// DriverDownloader.download.
		return availability == DownloadMode.AUTO_DOWNLOAD;
	}

	@Override
	public final String toString() {
		return name + " " + version + " (" + id + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
