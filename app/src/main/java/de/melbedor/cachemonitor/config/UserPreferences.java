package de.melbedor.cachemonitor.config;

import de.velvonia.log.Log;
import de.velvonia.mgr.PasswordUnreadableException;
import de.velvonia.mgr.PasswordVault;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class UserPreferences implements Serializable {

  private static final Log LOG = Log.get(UserPreferences.class);

  /** Name of the user's configuration folder below the home directory. */
  public static final String SQLDL_HOME_FOLDER = ".sqldl";

  /** Dateiname der Query-Cloud-Daten. */
  public static final String QUERYCLOUD_FILENAME = "querycloud";

  /** Haupt-JSON-Datei der Konfiguration. */
  static final String CONFIG_JSON = "config.json";

  /** Konfiguration vor dem JSON-Umstieg; liegt sie vor, wird sie uebernommen und danach nicht mehr beschrieben. */
  static final String CONFIG_XML = "config.xml";

  /** Neuer Anzeigename des alten Query-Cloud-Knotens (Legacy-H2). */
  private static final String LEGACY_QUERY_CLOUD_RENAMED_NAME = "Query Cloud (removed)";

  /**
   * Not serialized. Each loader sets it to the file the preferences count as coming from.
   */
  public transient File loadedFromFile;

  /**
   * Starts as an empty array, so the tree walks in this class can iterate without a null check.
   */
  private Group[] _groups = new Group[0];

  private boolean showAnimation = true;

  /** Voreinstellung: Passwoerter nicht speichern. */
  private boolean neverSavePasswordByDefault;

  /** Eingerichtete KI-Anbieter. */
  private AiProvider[] aiProviders = new AiProvider[0];

  /** ID des aktiven KI-Anbieters. */
  private String activeAiProviderId;

  public final Group[] getGroups() {
    return _groups;
  }

  public final void setGroups(Group[] value) {
    this._groups = value;
  }

  public final void setShowAnimation(boolean b) {
    this.showAnimation = b;
  }

  public final boolean getShowAnimation() {
    return this.showAnimation;
  }

  public final boolean isNeverSavePasswordByDefault() {
    return neverSavePasswordByDefault;
  }

  public final void setNeverSavePasswordByDefault(boolean neverSavePasswordByDefault) {
    this.neverSavePasswordByDefault = neverSavePasswordByDefault;
  }

  public final AiProvider[] getAiProviders() {
    return aiProviders;
  }

  public final void setAiProviders(AiProvider[] aiProviders) {
    this.aiProviders = aiProviders;
  }

  public final String getActiveAiProviderId() {
    return activeAiProviderId;
  }

  public final void setActiveAiProviderId(String activeAiProviderId) {
    this.activeAiProviderId = activeAiProviderId;
  }

  public static UserPreferences load(String configFolderFromParameter) throws IOException {
    final File expectedFile = getUserPreferencesFile(configFolderFromParameter);

    Loaded loaded;
    try {
      loaded = loadInternal(expectedFile);
    } catch (final IOException loadFailure) {
      // Eine defekte Hauptdatei darf eine vorhandene Sicherungskopie nicht aushebeln: dann wird die Kopie geladen.
      final File backup = ConfigFile.backupFileFor(expectedFile);
      // Without a backup the original load failure is rethrown. A failure while reading the backup
      // propagates from loadInternal.
      if (!backup.exists()) {
        throw loadFailure;
      }
      LOG.warn("Konfiguration {} nicht lesbar - es wird die Sicherungskopie {} verwendet.", expectedFile.getAbsolutePath(),
               backup.getName(), loadFailure);
      loaded = loadInternal(backup);
    }
    final UserPreferences prefs = loaded.prefs;
    final boolean readFromBackup = !expectedFile.equals(prefs.loadedFromFile);
    final File jsonTarget = new File(expectedFile.getAbsoluteFile().getParentFile(), CONFIG_JSON);
    // The main file path is recorded even when the backup was read. Later backups and saves then
    // target the main file, not the copy.
    prefs.loadedFromFile = expectedFile;

    // Config-Migration xml -> json. Ein gescheiterter Versuch laesst config.xml unangetastet zurueck.
    final boolean migratedToJson = !expectedFile.getAbsoluteFile().equals(jsonTarget.getAbsoluteFile())
                                   && migrateToJson(prefs, loaded, jsonTarget);
    // After a successful migration the separate save is skipped. The JSON just written was
    // captured after the load-time migrations, so it already contains them.
    if (migratedToJson) {
      // Ab jetzt massgeblich ist die Zieldatei; config.xml bleibt liegen.
      prefs.loadedFromFile = jsonTarget;
    } else if (loaded.needsSave && loaded.lossless && loaded.format == ConfigFile.Format.JSON) {
      // Beim Laden vorgenommene Migrationen sofort zurueckschreiben. Scheitert das, bleibt die Migration
      // im Speicher wirksam und kommt mit dem naechsten regulaeren Speichern auf Platte.
      try {
        prefs.save();
      } catch (final IOException persistenceFailure) {
        LOG.warn("Das Ergebnis der Ladezeit-Migration (Umbenennung der Query-Cloud-Knoten, Issue #213/#273, Vergabe stabiler"
                 + " Verbindungs-IDs, Issue #319, bzw. Uebernahme der gespeicherten Passwoerter in den Plattform-Keystore,"
                 + " Issue #91) konnte nicht sofort gespeichert werden - es bleibt fuer diese Sitzung wirksam"
                 + " und wird beim naechsten regulaeren Speichern uebernommen.", persistenceFailure);
      }
    }
    // Startsicherung der massgeblichen Konfigurationsdatei - nicht, wenn sie eben unlesbar war und die Kopie gelesen wurde.
    if (migratedToJson || !readFromBackup) {
      ConfigFile.backupExisting(prefs.loadedFromFile);
    }
    return prefs;
  }

  /**
   * This overload returns the preferences as loaded. It neither migrates to JSON, saves pending
   * migrations, nor takes a backup.
   */
  public static UserPreferences load(File userPreferencesFile) throws IOException {
    return loadInternal(userPreferencesFile).prefs;
  }

  private static Loaded loadInternal(File userPreferencesFile) throws IOException {
    // Dekodieren erst nach dem vollstaendigen Lesen.
    final String text;
    try {
      text = ConfigFile.readText(userPreferencesFile);
    } catch (final IOException ioError) {
      throw new IOException("Configuration file is not readable: " + userPreferencesFile.getAbsolutePath(), ioError);
    }
    final ConfigFile.Format format = ConfigFile.detect(text);
    final boolean lossless;
    final ConfigBeans.Node tree;
    final UserPreferences prefs;
    try {
      switch (format) {
        case JSON:
          lossless = true;
          tree = ConfigJson.read(text, "sdlConfig", UserPreferences.class.getName());
          break;
        case LEGACY_XML:
          final LegacyConfigXml.Result xml = LegacyConfigXml.read(text, UserPreferences.class.getName());
          lossless = xml.lossless;
          tree = xml.root;
          break;
        default:
          throw new IOException("Unknown file format");
      }
      prefs = (UserPreferences) ConfigBeans.materialize(tree);
    } catch (final IOException formatError) {
      throw new IOException("Configuration file is corrupt or not valid: " + userPreferencesFile.getAbsolutePath(), formatError);
    } catch (final RuntimeException formatError) {
      // Strukturfehler beim Einlesen werden ebenfalls als ungueltige Datei gemeldet.
      throw new IOException("Configuration file is corrupt or not valid: "
                            + userPreferencesFile.getAbsolutePath(), formatError);
    }
    prefs.loadedFromFile = userPreferencesFile;

    // Das Laden selbst ist keine Aenderung.
    resetDirty(prefs.getGroups());

    // The legacy rename runs first, so the legacy node no longer holds the name "Query Cloud" when
    // the V2 node is given it.
    final boolean queryCloudRenamed = migrateLegacyQueryCloudNodeName(prefs.getGroups());
    final boolean v2Renamed = migrateQueryCloudV2NodeName(prefs.getGroups());
    final boolean idsAssigned = migrateServerIds(prefs.getGroups());
    final boolean webserverRepaired = migrateWebserverPreset(prefs.getGroups());

    // Gespeicherte Passwoerter in den Plattform-Keystore uebernehmen; danach die dirty-Marken erneut zuruecksetzen.
    final boolean passwordsMigrated = migratePasswordsToVault(prefs.getGroups());
    if (passwordsMigrated) {
      // This second reset also clears the marks left by the renames, ID and webserver migrations.
      // The need to save is carried only by needsSave.
      resetDirty(prefs.getGroups());
    }

    // All migrations above are called unconditionally and their results combined here. One
    // migration having changed something never skips the others.
    final boolean needsSave = queryCloudRenamed || v2Renamed || idsAssigned || passwordsMigrated || webserverRepaired;
    return new Loaded(prefs, format, lossless, needsSave);
  }

  /**
   * Uebernimmt gespeicherte, umkehrbar verschleierte Passwoerter in den Plattform-Keystore. Nicht dekodierbare
   * Alt-Werte bleiben unveraendert stehen.
   *
   * @return ob in mindestens einen Eintrag ein Passwort uebernommen wurde
   */
  private static boolean migratePasswordsToVault(final Group[] groups) {
    // Without a vault the stored values are left as they are and no save is requested.
    if (!PasswordVault.isAvailable()) {
      // Kein Keystore verfuegbar: die Passwoerter bleiben unangetastet.
      return false;
    }
    final List<Server> servers = new ArrayList<>();
    collectServers(groups, servers);
    int migrated = 0;
    final List<String> unreadable = new ArrayList<>();
    for (final Server server : servers) {
      final String scheme = server.getPasswordScheme();
      // Entries already under the vault scheme are skipped, so a repeated load does not migrate
      // them again.
      if ("dpapi-v1".equals(scheme)) {
        continue;
      }
      final String legacy = server.getPasswd();
      // A null or empty stored value leaves nothing to migrate.
      if (legacy == null || legacy.isEmpty()) {
        continue;
      }
      final String plain;
      try {
        plain = PasswordVault.open(legacy, scheme);
      } catch (final PasswordUnreadableException reject) {
        // Nicht dekodierbarer Alt-Wert: bleibt stehen, beim Verbinden wird das Passwort erneut abgefragt.
        unreadable.add(String.valueOf(server.getLogicalName()));
        LOG.debug("Alt-Passwort der Verbindung '{}' (Verfahren {}) ist nicht dekodierbar und bleibt unveraendert stehen.",
                 server.getLogicalName(), scheme, reject);
        continue;
      }
      if (plain == null || plain.isEmpty()) {
        // Leerer Klarwert: kein Keystore-Eintrag.
        continue;
      }
      server.storePassword(plain);
      migrated++;
    }
    if (migrated > 0) {
      LOG.info("{} gespeicherte Verbindungspasswoerter auf den Plattform-Keystore (Windows DPAPI, Verfahren {})"
               + " gehoben (Issue #91). Sie gelten ab jetzt nur noch auf diesem Rechner und unter diesem Windows-Benutzerkonto.",
               migrated, "dpapi-v1");
      LOG.info("Hinweis zu Altdateien: eine noch vorhandene config.xml und aeltere *_backup.*-Kopien enthalten weiterhin die alten,"
               + " umkehrbar verschleierten Werte. Sie werden bewusst nicht geloescht (Rueckfallebene fuer ein Downgrade) - wer"
               + " den Sicherheitsgewinn vollstaendig haben will, entfernt sie selbst.");
    }
    if (!unreadable.isEmpty()) {
      LOG.warn("{} gespeicherte Passwoerter konnten nicht uebernommen werden, weil der Alt-Wert nicht dekodierbar"
               + " ist: {}. Die Eintraege bleiben unveraendert; beim Verbinden wird das Passwort erneut abgefragt.",
               unreadable.size(), String.join(", ", unreadable));
    }
    // Unreadable entries alone do not request a save. Only at least one moved password does.
    return migrated > 0;
  }

  /**
   * Skips null group arrays, null groups, null server arrays and null servers while flattening the
   * tree.
   */
  private static void collectServers(final Group[] groups, final List<Server> into) {
    if (groups == null) {
      return;
    }
    for (final Group group : groups) {
      if (group == null) {
        continue;
      }
      if (group.getServers() != null) {
        for (final Server server : group.getServers()) {
          if (server != null) {
            into.add(server);
          }
        }
      }
      collectServers(group.getGroups(), into);
    }
  }

  /**
   * Benennt den alten Query-Cloud-Knoten (Legacy-H2) von "Query Cloud" nach {@link #LEGACY_QUERY_CLOUD_RENAMED_NAME} um,
   * damit er nicht mit dem V2-Knoten kollidiert.
   */
  private static boolean migrateLegacyQueryCloudNodeName(final Group[] groups) {
    boolean renamed = false;
    for (final Group group : groups) {
      // Using |= keeps the recursive call evaluated even after an earlier match. A short-circuit
      // || would skip the remaining subgroups.
      renamed |= migrateLegacyQueryCloudNodeName(group.getGroups());
      for (final Server server : group.getServers()) {
        if (server.isLegacyQueryCloud()
            && "Query Cloud".equals(server.getLogicalName())) {
          server.setLogicalName(LEGACY_QUERY_CLOUD_RENAMED_NAME);
          LOG.info("Alter Query-Cloud-Knoten (Legacy-H2, mit QC-14 entfernt) in Gruppe '{}' von '{}' auf '{}' umbenannt - vermeidet"
                   + " die Namenskollision mit dem V2-Knoten (Issue #213).",
                   group.getGroupName(), "Query Cloud",
                   LEGACY_QUERY_CLOUD_RENAMED_NAME);
          renamed = true;
        }
      }
    }
    return renamed;
  }

  /**
   * Benennt den V2-Query-Cloud-Knoten von "Query Cloud (Calcite)" nach "Query Cloud" um.
   */
  private static boolean migrateQueryCloudV2NodeName(final Group[] groups) {
    boolean renamed = false;
    for (final Group group : groups) {
      renamed |= migrateQueryCloudV2NodeName(group.getGroups());
      for (final Server server : group.getServers()) {
        if (server.isQueryCloudV2()
            && "Query Cloud (Calcite)".equals(server.getLogicalName())) {
          server.setLogicalName("Query Cloud");
          LOG.info("Query-Cloud-V2-Knoten in Gruppe '{}' von '{}' auf '{}' umbenannt - Endzustand aus Issue #213,"
                   + " nachgezogen fuer vor #213 angelegte Bestandsknoten (Issue #273).",
                   group.getGroupName(), "Query Cloud (Calcite)", "Query Cloud");
          renamed = true;
        }
      }
    }
    return renamed;
  }

  /**
   * Vergibt Verbindungen ohne ID rekursiv eine stabile ID und loest doppelte IDs auf.
   */
  private static boolean migrateServerIds(final Group[] groups) {
    return migrateServerIds(groups, new HashSet<>());
  }

  /**
   * {@code taken} sammelt alle bereits vergebenen IDs ueber den ganzen Baum.
   */
  private static boolean migrateServerIds(final Group[] groups, final Set<String> taken) {
    boolean migrated = false;
    // A group's own servers are visited before its subgroups. In this depth-first order, the first
    // server seen keeps a duplicated id.
    for (final Group group : groups) {
      for (final Server server : group.getServers()) {
        if (!server.hasId()) {
          // A server without an id counts as migrated. Whatever getId() now returns is reserved in
          // taken, so a later server carrying the same value is treated as a duplicate.
          taken.add(server.getId());
          migrated = true;
          LOG.info("Verbindung '{}' in Gruppe '{}' hat eine stabile interne ID erhalten (Issue #319) - Referenzen darauf"
                   + " ueberleben ab jetzt Umbenennen und Verschieben.",
                   server.getLogicalName(), group.getGroupName());
        } else if (!taken.add(server.getId())) {
          // Doppelte ID: der erste Traeger behaelt sie, diese Verbindung erhaelt eine neue.
          final String duplicate = server.getId();
          // The id is cleared and read back. The value getId() then returns is reserved just like
          // a freshly assigned one.
          server.setId(null);
          taken.add(server.getId());
          migrated = true;
          LOG.warn("Die interne ID {} kommt in der Konfiguration mehrfach vor; die Verbindung '{}' in Gruppe '{}'"
                   + " hat deshalb eine neue erhalten. Der erste Traeger behaelt die ID, damit bestehende"
                   + " Referenzen darauf richtig bleiben.",
                   duplicate, server.getLogicalName(), group.getGroupName());
        }
      }
      migrated |= migrateServerIds(group.getGroups(), taken);
    }
    return migrated;
  }

  /**
   * Leert einen vorbelegten lokalen Webserver-Host, wenn der Verbindungshost nicht lokal ist und der Nutzer den Wert
   * nicht bestaetigt hat.
   *
   * @return ob mindestens eine Verbindung veraendert wurde
   */
  private static boolean migrateWebserverPreset(final Group[] groups) {
    boolean changed = false;
    for (final Group group : groups) {
      for (final Server server : group.getServers()) {
        // Vom Nutzer bestaetigte Werte bleiben unangetastet.
        if (server.isWebserverConfirmedByUser()) {
          continue;
        }
        // The field is cleared only when a loopback webserver is paired with a non-loopback
        // connection host. If both are loopback, or the field is null or blank, nothing changes.
        if (null != server.getWebserver()
            && !server.getWebserver().isBlank()
            && Server.isLoopbackHostName(server.getWebserver())
            && !Server.isLoopbackHostName(server.getIP())) {
          LOG.info("Verbindung '{}' in Gruppe '{}': der Webserver-Host '{}' ist die Vorbelegung aus Versionen bis 3.24,"
                   + " der Verbindungshost ist aber ein anderer. Das Feld wird geleert; der Webserver wird ab jetzt aus dem"
                   + " Verbindungshost abgeleitet (Issue #589). Wer den lokalen Host wirklich meint, traegt ihn in den"
                   + " Verbindungseigenschaften erneut ein.",
                   server.getLogicalName(), group.getGroupName(), server.getWebserver());
          server.setWebserver(null);
          changed = true;
        }
      }
      changed |= migrateWebserverPreset(group.getGroups());
    }
    return changed;
  }

  /**
   * Uebernimmt eine Legacy-xml-Konfiguration nach {@code config.json}. Geschrieben wird nur nach bestandenem
   * Selbsttest (geschrieben == neu eingelesen und erneut geschrieben).
   *
   * @return ob config.json massgeblich geworden ist
   */
  private static boolean migrateToJson(final UserPreferences prefs, final Loaded loaded, final File jsonTarget) {
    // A partly understood config.xml is never migrated, and config.xml stays authoritative.
    if (!loaded.lossless) {
      // Eine nicht vollstaendig verstandene Datei wird nicht uebernommen.
      LOG.error("Die vorhandene config.xml wurde nicht vollstaendig verstanden - sie bleibt unveraendert"
                + " massgeblich und wird nicht nach config.json uebernommen. Bitte melden Sie diesen Fall"
                + " an den Support.");
      return false;
    }
    try {
      final String migrated = ConfigJson.write(ConfigBeans.capture(prefs,
              "de.melbedor.cachemonitor.config.UserPreferences"), "sdlConfig");

      // Selbsttest: das Geschriebene muss sich unveraendert neu einlesen und wieder schreiben lassen.
      final String recaptured = ConfigJson.write(
              ConfigBeans.capture((UserPreferences) ConfigBeans.materialize(ConfigJson.read(migrated, "sdlConfig",
                                                                          "de.melbedor.cachemonitor.config.UserPreferences")),
                                  "de.melbedor.cachemonitor.config.UserPreferences"), "sdlConfig");
      if (!migrated.equals(recaptured)) {
        LOG.error("Selbsttest der Konfigurationsuebernahme fehlgeschlagen - config.xml bleibt massgeblich.");
        return false;
      }
      ConfigFile.writeAtomically(jsonTarget, migrated);
      LOG.info("Konfiguration nach {} uebernommen. Die bisherige config.xml bleibt als Rueckfallebene liegen.",
               jsonTarget.getName());
      return true;
    } catch (final IOException | RuntimeException migrationFailure) {
      LOG.error("Konfiguration konnte nicht nach config.json uebernommen werden - config.xml bleibt massgeblich.",
                migrationFailure);
      return false;
    }
  }

  /**
   * A single top-level group named "Main Group".
   */
  public static UserPreferences createDefault() {
    final UserPreferences prefs = new UserPreferences();
    final Group group = new Group();
    group.setGroupName("Main Group");

    prefs.setGroups(new Group[] {group});

    return prefs;
  }

  /**
   * Setzt alle {@code dirty}-Marken im Baum zurueck.
   */
  private static void resetDirty(final Group[] groups) {
    for (final Group group : groups) {
      resetDirty(group.getGroups());
      resetDirty(group.getServers());
    }
  }

  private static void resetDirty(final Server[] servers) {
    for (final Server server : servers) {
      server.resetDirty();
    }
  }

  /**
   * Returns the folder that hosts the configuration files.
   *
   * @return Configuration folder
   */
  public static File getConfigFolder() {
    final String userPreferencesFolderAlternative = System.getProperty("changeduserpath");
    return resolveConfigFolder(userPreferencesFolderAlternative);
  }

  /**
   * This always writes config.json in the folder resolved from the system property, never to
   * loadedFromFile. After loading from a backup or from config.xml, saving therefore creates or
   * overwrites config.json.
   */
  public final synchronized void save() throws IOException {
    final File parent = resolveConfigFolder(System.getProperty("changeduserpath"));
    save(new File(parent, CONFIG_JSON));
  }

  /**
   * Schreibt die Konfiguration atomar.
   */
  public final synchronized void save(final File target) throws IOException {
    ConfigFile.writeAtomically(target, ConfigJson.write(ConfigBeans.capture(this,
            "de.melbedor.cachemonitor.config.UserPreferences"), "sdlConfig"));
  }

  /**
   * Das Home-Verzeichnis des Nutzers.
   */
  static File userHomeDir() {
    return new File(System.getProperty("user.home"));
  }

  /**
   * Eigentliche Entscheidung hinter {@link #getConfigFolder()}: ein vorgegebenes Verzeichnis, sonst
   * {@code .sqldl} unter dem Home-Verzeichnis.
   */
  static File resolveConfigFolder(final String changedUserPath) {
    // Null or empty falls back to .sqldl in the home directory. Any other string, even whitespace,
    // is used as the path.
    if (null != changedUserPath && !changedUserPath.isEmpty()) {
      return new File(changedUserPath);
    }
    return new File(userHomeDir(), SQLDL_HOME_FOLDER);
  }

  private static File getUserPreferencesFile(final String configFolderFromParameter) throws IOException {
    // Zieldatei immer config.json; liegt nur config.xml vor, wird sie beim Laden uebernommen (migrateToJson).
    final File parent = resolveConfigFolder(configFolderFromParameter);
    if (null != configFolderFromParameter && !configFolderFromParameter.isEmpty()) {
      // The parameter is stored as a system property so that getConfigFolder() and save() later
      // resolve the same folder. This must happen before any save() call in load().
      System.getProperties().put("changeduserpath", configFolderFromParameter);
    }
    // Legacy files are copied only when the folder did not exist yet. An existing folder is never
    // filled from .cm.
    if (!parent.exists()) {
      // Konfigurationsordner fehlt: anlegen und Altbestand uebernehmen.
      parent.mkdirs();
      copyFromLegacyCmFolder(parent);
    }

    final File json = new File(parent, CONFIG_JSON);
    // Lookup order is config.json, its backup, config.xml, its backup. A zero-length file counts
    // as missing at every step.
    if (usable(json)) {
      return json;
    }
    // Eine leere Hauptdatei darf die vorhandene Sicherungskopie nicht verdecken.
    final File jsonBackup = ConfigFile.backupFileFor(json);
    if (usable(jsonBackup)) {
      LOG.warn("{} ist leer - es wird die Sicherungskopie {} verwendet.", json.getName(), jsonBackup.getName());
      return jsonBackup;
    }

    // Aeltere Konfigurationen liegen noch als config.xml.
    final File xml = new File(parent, CONFIG_XML);
    if (usable(xml)) {
      return xml;
    }
    final File xmlBackup = ConfigFile.backupFileFor(xml);
    if (usable(xmlBackup)) {
      LOG.warn("{} ist leer - es wird die Sicherungskopie {} verwendet.", xml.getName(), xmlBackup.getName());
      return xmlBackup;
    }

    // The default is written first, so the returned file exists and can be loaded.
    createDefault().save(json);
    return json;
  }

  /**
   * {@code true} bei einer vorhandenen, nicht leeren Datei.
   */
  private static boolean usable(final File file) {
    return file.exists() && file.length() > 0L;
  }

  private static void copyFromLegacyCmFolder(final File to) {
    final File legacy = new File(userHomeDir(), ".cm");
    if (!legacy.exists()) {
      return;
    }
    try {
      final Path privateConfigXml = Paths.get(legacy.getAbsolutePath(), "config.xml");
      if (Files.exists(privateConfigXml)) {
        Files.copy(privateConfigXml, Paths.get(to.getAbsolutePath(), "config.xml"), StandardCopyOption.REPLACE_EXISTING);
      }

      final File[] legacyFiles = legacy.listFiles();
      if (legacyFiles != null) {
        for (final File f : legacyFiles) {
          // The name match ignores case and stops at the first match. The copy is stored as
          // sqldl.lic.
          if (f.getName().equalsIgnoreCase("cm.lic")) {
            Files.copy(f.toPath(), Paths.get(to.getAbsolutePath(), "sqldl.lic"), StandardCopyOption.REPLACE_EXISTING);
            break;
          }
        }
      }
    } catch (final IOException e) {
      LOG.warn("Uebernahme aus dem alten .cm-Ordner fehlgeschlagen: {}", legacy.getAbsolutePath(), e);
    }
  }

  public final Server getServer(final String logicalName) {
    return getServer(_groups, logicalName);
  }

  /**
   * Sucht eine Verbindung ueber ihre stabile {@link Server#getId() interne ID}.
   *
   * @param serverId die ID; {@code null} oder leer liefert {@code null}
   * @return die Verbindung oder {@code null}
   */
  public final Server getServerById(final String serverId) {
    // Blank ids yield null. Other ids are trimmed before the exact comparison with stored ids.
    if (serverId == null || serverId.isBlank()) {
      return null;
    }
    return getServerById(_groups, serverId.trim());
  }

  private Server getServerById(final Group[] groups, final String serverId) {
    for (final Group group : groups) {
      for (final Server server : group.getServers()) {
        // Comparing from the argument side keeps servers without an id from matching.
        if (serverId.equals(server.getId())) {
          return server;
        }
      }
      final Server nested = getServerById(group.getGroups(), serverId);
      if (nested != null) {
        return nested;
      }
    }
    return null;
  }

  /**
   * The search is depth-first, with a group's own servers before its subgroups. With duplicate
   * names the first one found wins.
   */
  private Server getServer(final Group[] groups, final String logicalName) {
    for (final Group current : groups) {
      final Server server = getServer(current.getServers(), logicalName);
      if (server != null) {
        return server;
      }
      final Server nested = getServer(current.getGroups(), logicalName);
      if (nested != null) {
        return nested;
      }
    }
    return null;
  }

  private Server getServer(final Server[] servers, final String logicalName) {
    for (final Server next : servers) {
      // Exact, case-sensitive comparison.
      if (next.getLogicalName().equals(logicalName)) {
        return next;
      }
    }
    return null;
  }

  /** Ergebnis des Ladens: die Konfiguration plus das, was spaeter zur Migration noetig ist. */
  static final class Loaded {

    final UserPreferences prefs;

    /** Format der Datei, aus der gelesen wurde. */
    final ConfigFile.Format format;

    /** Ob jedes Element verstanden wurde; bei JSON immer {@code true}. */
    final boolean lossless;

    /** Ob beim Laden Migrationen vorgenommen wurden, die noch zu speichern sind. */
    final boolean needsSave;

    /**
     * needsSave is true if any load-time migration changed something.
     */
    Loaded(final UserPreferences prefs, final ConfigFile.Format format, final boolean lossless, final boolean needsSave) {
      this.prefs = prefs;
      this.format = format;
      this.lossless = lossless;
      this.needsSave = needsSave;
    }

  }

}
