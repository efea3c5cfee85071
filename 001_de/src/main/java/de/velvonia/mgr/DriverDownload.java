package de.velvonia.mgr;

import java.net.URI;
import java.util.Locale;

/**
 * A single entry of the driver catalogue.
 */
public final class DriverDownload {

   private final String id;
   private final String name;
   private final String version;
   private final String fileName;
   private final URI downloadUri;
   private final String checksum;
   private final long sizeBytes;
   private final String description;
   private final URI vendorUri;
   private final int status;

   /**
    * Package-private, so entries are only built inside this package. A null downloadUri is kept as
    * null and rejected later by DriverDownloader.
    */
   DriverDownload(String id, String name, String version, String fileName, String downloadUri, String checksum,
                  long sizeBytes, String description, String vendorUri, int status) {
      this.id = id;
      this.name = name;
      this.version = version;
      this.fileName = fileName;
      this.downloadUri = (downloadUri == null ? null : URI.create(downloadUri));
      // Lowercased with Locale.ROOT so getChecksum always yields the lowercase form, whatever the
      // default locale.
      this.checksum = (checksum == null ? null : checksum.toLowerCase(Locale.ROOT));
      this.sizeBytes = sizeBytes;
      this.description = description;
      // Unlike downloadUri there is no null check: URI.create throws on a null or malformed vendor
      // address, so every entry must carry one.
      this.vendorUri = URI.create(vendorUri);
      this.status = status;
   }
   /**
    * Returns the identifier.
    */
   public final String getId() {
      return id;
   }

   /**
    * Returns the driver name.
    */
   public final String getName() {
      return name;
   }

   /**
    * Returns the driver version.
    */
   public final String getVersion() {
      return version;
   }

   /**
    * Returns the file name the driver is stored under.
    */
   public final String getFileName() {
      return fileName;
   }

   /**
    * Returns the address the driver jar can be downloaded from.
    */
   public final URI getDownloadUri() {
      return downloadUri;
   }

   /**
    * Returns the expected SHA-256 checksum (lowercase hex), or {@code null} if
    * none is given.
    */
   public final String getChecksum() {
      return checksum;
   }

   /**
    * Returns the expected download size in bytes ({@code 0} or less if unknown).
    */
   public final long getSizeBytes() {
      return sizeBytes;
   }

   /**
    * Returns the short description.
    */
   public final String getDescription() {
      return description;
   }

   /**
    * Returns the vendor page the driver must be obtained from.
    */
   public final URI getVendorUri() {
      return vendorUri;
   }

   /**
    * Returns {@code true} if the driver can be downloaded automatically.
    */
   public final boolean isDownloadable() {
      // Any other status marks a driver that must be fetched from the vendor page;
      // DriverDownloader.download refuses such entries.
      return status == DriverKind.MAVEN_DOWNLOAD;
   }

   @Override
   public final String toString() {
      return name + " " + version + " (" + id + ")";
   }
}
