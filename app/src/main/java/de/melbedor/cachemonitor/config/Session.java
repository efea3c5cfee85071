/*
 * Keeps one editor session's state and persists it in the config folder: file and backup paths,
 * the source file's last-modified stamp, connection, namespace, first visible line and a list of
 * nested sessions. load picks session.json, otherwise the legacy session.xml, detects the format
 * from the text, builds a ConfigBeans node and materializes it into a Session. save always writes
 * JSON through ConfigBeans.capture and an atomic write. delFiles removes both files and the plain
 * files of the sessions backup folder.
 */
package de.melbedor.cachemonitor.config;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public final class Session implements Serializable {
	public static final String CONTENT_BACKUP_FOLDER = "sessions";

	/** Format, in dem neue Dateien geschrieben werden. */
	static final String SESSION_JSON = "session.json";
	/** Altes Format - wird nur noch gelesen, um bestehende Sitzungen uebernehmen zu koennen. */
	static final String SESSION_XML = "session.xml";

	private String _firstVisibleLine;
	private String _filepath;
	private String _backupFilePath;	
	private String _originalFileLastModifTimestamp;
	private String _connectionName;
	private String _connectionId;
	private String _namespace;
    /**
     * Transient, so Java serialization leaves it out; only Session(int) sets it, and there is no
     * setter.
     */
    private transient int _idx;
    private List<Session> _sessions;	
	
    public Session() {
    }
    
    
	public Session(int n) {
		_idx = n;
	}

	public final String getFirstVisibleLine() {
		return _firstVisibleLine;
	}
	
	
	public final void setFirstVisibleLine(String col) {
		this._firstVisibleLine = col;
	}
	
	public final int getIdx() {
		return _idx;
	}

	public final String getFilepath() {
		return _filepath;
	}

	public final void setFilepath(String filename) {
		_filepath = filename;
	}

	public final String getBackupFilePath() {
		return _backupFilePath;
	}

	public final void setBackupFilePath(String backupFilePath) {
		this._backupFilePath = backupFilePath;
	}

	public final String getConnectionName() {
		return _connectionName;
	}

	public final void setConnectionName(String connectionName) {
		this._connectionName = connectionName;
	}

	public final String getConnectionId() {
		return _connectionId;
	}

	public final void setConnectionId(String connectionId) {
		this._connectionId = connectionId;
	}


	public final String getOriginalFileLastModifTimestamp() {
		return this._originalFileLastModifTimestamp;
	}

	public final void setOriginalFileLastModifTimestamp(String lastModifTimestamp) {
		this._originalFileLastModifTimestamp = lastModifTimestamp;
	}

	public final List<Session>  getSessions() {
		return this._sessions;
	}

	public final void setSessions(List<Session>  sessions) {
		this._sessions = sessions;
	}


	/**
	 * Returns null instead of throwing when neither file exists with content.
	 */
	public final static Session load() throws IOException {
		File file = findSessionFile();
		if ( file == null) {
			return null;
		}
		return load(file);
	}

	private final static Session load(File file) throws IOException {
		String text = ConfigFile.readText(file);
		ConfigBeans.Node root;
		// Detection depends only on the text, not on the file name. RuntimeExceptions from reading
		// are wrapped as well, so callers get an IOException that names the file.
		try {
			switch (ConfigFile.detect(text)) {
			case JSON -> root = ConfigJson.read(text, "sdlSession", Session.class.getName());
			case LEGACY_XML -> root = LegacyConfigXml.read(text, Session.class.getName()).root;
			default -> throw new IOException("Unknown file format");
			}
		} catch (IOException | RuntimeException e) {
			// Datei ist korrupt, zB durch falsche Syntax, etc ... Ausnahme hochreichen
			throw new IOException("Session file is corrupt or not valid: " + file.getAbsolutePath(), e);
		}
		// The cast relies on the node having been built for the Session class name passed to the
		// readers above.
		return (Session) ConfigBeans.materialize(root);
	}
	

	public final synchronized void save() throws IOException {
		String changedUserPath = System.getProperty("changeduserpath");
		File file = getSessionFile(changedUserPath);
		save(file);
	}
	
	/**
	 * Both save methods are synchronized on this instance, so two threads saving the same Session
	 * do not write at the same time.
	 */
	private final synchronized void save(File file) throws IOException {
		ConfigFile.writeAtomically(file, ConfigJson.write(ConfigBeans.capture(this, Session.class.getName()), "sdlSession"));
	}

	// Aktuelle session.json im Configfolder - oder, so noch vorhanden, die alte session.xml im selben Verzeichnis
	private static File findSessionFile() {
		File configFolder = UserPreferences.resolveConfigFolder(System.getProperty("changeduserpath"));
		// Leere Dateien werden ignoriert.
		File modern = new File(configFolder, SESSION_JSON);
		// JSON wins whenever it has content; an empty session.json falls through to session.xml.
		if (modern.exists() && modern.length() > 0) {
			return modern;
		}
		File legacy = new File(configFolder, SESSION_XML);
		if (legacy.exists() && legacy.length() > 0) {
			return legacy;
		}
		return null;
	}

	// Fuer Speichern - erzeugt ggf. den Ordner und liefert die session.json darin
	private static File getSessionFile(String changedUserPath) {
		File configFolder = UserPreferences.resolveConfigFolder(changedUserPath);

		// A non-empty path is stored back into the system property that findSessionFile and
		// delFiles read.
		if (changedUserPath != null && !changedUserPath.isEmpty()) {
			System.getProperties().put("changeduserpath", changedUserPath);
		}

		// Creates the folder when it is missing, so a first save on a fresh profile has a
		// directory to write into.
		if (! configFolder.exists()) {
			configFolder.mkdirs();
		}
		File file = new File(configFolder, SESSION_JSON);
		return file;
	}

	public final String getNamespace() {
		return _namespace;
	}

	public final void setNamespace(String namespace) {
		this._namespace = namespace;
	}


	/**
	 * The results of the deletions are not checked, so a missing file or one that cannot be
	 * deleted is passed over silently.
	 */
	public static void delFiles() {
		File configFolder = UserPreferences.resolveConfigFolder(System.getProperty("changeduserpath"));
		new File(configFolder, SESSION_JSON).delete();
		new File(configFolder, SESSION_XML).delete();
		
		File contentBackupFolder = new File(configFolder, Session.CONTENT_BACKUP_FOLDER);
		if (contentBackupFolder.exists()) {
			// listFiles returns null on an I/O error or when the path is not a directory; only
			// plain files are deleted, and subfolders stay.
			File[] files = contentBackupFolder.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile()) {
						f.delete();
					}
				}
			}
		}
	}
}
