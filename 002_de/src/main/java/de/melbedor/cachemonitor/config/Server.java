package de.melbedor.cachemonitor.config;

import de.velvonia.log.Log;
import de.velvonia.mgr.PasswordUnreadableException;
import de.velvonia.mgr.PasswordVault;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Konfiguration einer Server-Verbindung.
 */
public final class Server implements Serializable, Cloneable, Comparable
{
  /** Logger. */
  private static final Log LOG = Log.get(Server.class);
  /** Anzeigename. */
  public static final String QUERY_CLOUD_NAME = "Query Cloud";
  /** Treiber-Prefix der alten Query Cloud. */
  public static final String LEGACY_QUERY_CLOUD_DRIVERPREFIX = "jdbc.smallquerycloud";
  /** Treiber-Prefix der Calcite-basierten Query Cloud v2. */
  public static final String QUERY_CLOUD_V2_DRIVERPREFIX = "querycloud.calcite";
  /** Name des Calcite-Metadaten-Schemas. */
  public static final String QUERY_CLOUD_V2_METADATA_SCHEMA = "metadata";
  /** Anzeigename von Query Cloud v2. */
  public static final String QUERY_CLOUD_V2_NAME = "Query Cloud";
  /** Historischer Anzeigename von Query Cloud v2. */
  public static final String QUERY_CLOUD_V2_LEGACY_NAME = "Query Cloud (Calcite)";

  /**
   * Interne Versionskennungen (Praefixe der Serverversion).
   */
  public static final String SRV_VERSION_50       = "5.0";
  /**
   * "5.0", "5.1" and "5.2" do not prefix one another, so their order in a prefix test does not
   * matter.
   */
  public static final String SRV_VERSION_51      = "5.1";
  public static final String SRV_VERSION_52      = "5.2";
  public static final String SRV_VERSION_2007_1  = "2007.1";
  public static final String SRV_VERSION_2008_1  = "2008.1";
  public static final String SRV_VERSION_2008_2  = "2008.2";
  /**
   * Also a prefix of "2007.1", "2008.1" and "2008.2", so in a prefix test this value matches those
   * versions too; test the specific year versions first.
   */
  public static final String SRV_VERSION_20XXXX  = "20";
  /**
   * Begins with letters, so it shares no prefix with the numeric versions above.
   */
  public static final String SRV_VERSION_IRIS    = "InterSystems IRIS Version";

  /** id. */
  private String id;
  /** Name der Connection. */
  private String logicalname;
  /** Server IP. */
  private String port_unused_marker_never_declared;
}
