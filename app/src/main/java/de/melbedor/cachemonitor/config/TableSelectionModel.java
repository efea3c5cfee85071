package de.melbedor.cachemonitor.config;

import de.velvonia.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import us.monoid.json.JSONArray;
import us.monoid.json.JSONException;
import us.monoid.json.JSONObject;

/**
 * Data model containing a list of table objects for serialization (persistent storage / backup)
 */
public final class TableSelectionModel implements Serializable {

	private static final Log LOG = Log.get(TableSelectionModel.class);

	/** Format-Kennung der Auswahl im JSON-Format. */
	private static final String KEY_FORMAT = "sdlTableSelection";
	private static final int FORMAT_VERSION = 1;
	private static final String KEY_SELECTION = "selection";
	private static final String KEY_NAME = "name";
	private static final String KEY_TYPE = "type";
	private static final String KEY_SELECTED = "selected";
	private static final String KEY_VIEW = "view";

	/**
	 * Klassen-Allow-List und Obergrenzen fuer das Lesen der alten Java-Serialisierung.
	 */
	private static final String LEGACY_FILTER_PATTERN = "maxdepth=8;maxrefs=200000;maxbytes=33554432;maxarray=100000;"
			+ "de.melbedor.cachemonitor.config.TableEntry;java.util.ArrayList;java.util.LinkedList;java.util.Arrays$ArrayList;"
			+ "java.lang.Object;java.lang.String;java.lang.Boolean;java.lang.Number;java.lang.Enum;!*";

	/**
	 * Das zu serialisierende Model: die Liste der Tabelleneintraege mit ihrem Auswahlzustand.
	 */
	public List<TableEntry> selection;	

	public final void WriteToFile(File file) throws IOException {
		ConfigFile.writeAtomically(file, this.toJson(), false);
	}
		
	/**
	 * Generates a JSON (textual) representation of the model.
	 */
	private String toJson() throws IOException {
		try {
			JSONObject root = new JSONObject();
			root.put(KEY_FORMAT, FORMAT_VERSION);
			JSONArray eintraege = new JSONArray();
			if (this.selection != null) {
				for (TableEntry e : this.selection) {
					JSONObject eintrag = new JSONObject();
					// Name and type are omitted when null, and optString(..., null) restores null
					// on reading.
					if (e.getName() != null) eintrag.put(KEY_NAME, e.getName());
					if (e.getType() != null) eintrag.put(KEY_TYPE, e.getType());
					// Written as false unless exactly TRUE, so every entry always carries both
					// flags.
					eintrag.put(KEY_SELECTED, Boolean.TRUE.equals(e.isSelected()));
					eintrag.put(KEY_VIEW, Boolean.TRUE.equals(e.isView()));
					eintraege.put(eintrag);
				}
			}
			root.put(KEY_SELECTION, eintraege);
			return root.toString(2);
		} catch (JSONException e) {
			throw new IOException("Die Tabellenauswahl konnte nicht als JSON geschrieben werden.", e); //$NON-NLS-1$
		}
	}

	/**Reads the representation from the file that was previously
	 * stored by {@link #WriteToFile(File)} and returns a new model instance.
	 * <p>
	 * Aktuelles Format ist JSON; eine noch vorhandene alte Java-Serialisierung wird weiter
	 * gelesen, mit Klassenfilter und Obergrenzen.
	 * 
	 * @param file The file to load from
	 * @return Model instance
	 */
	public static TableSelectionModel LoadFromFile(File file) throws IOException, ClassNotFoundException {
		// The format is chosen by inspecting the content, not by the file extension.
		return ConfigFile.isJavaSerialized(file)
				? fromLegacyStream(file)
				: fromJson(ConfigFile.readText(file), file);
	}

	private static TableSelectionModel fromJson(String json, File file) throws IOException {
		try {
			JSONObject root = new JSONObject(json);
			int format = root.optInt(KEY_FORMAT, -1);
			// A missing key gives -1 and is rejected, as are 0 and any version above
			// FORMAT_VERSION. For example, a file with 2 is refused while only 1 is supported.
			if (format <= 0 || format > FORMAT_VERSION) {
				throw new IOException("Die Auswahldatei stammt aus einer anderen Version von SQL Data Lens (Format "
						+ format + "): " + file.getAbsolutePath()); //$NON-NLS-1$
			}
			JSONArray eintraege = root.optJSONArray(KEY_SELECTION);
			List<TableEntry> liste = new ArrayList<>();
			if (eintraege != null) {
				for (int i = 0; i < eintraege.length(); i++) {
					JSONObject eintrag = eintraege.optJSONObject(i);
					// Array entries that are not objects are skipped silently.
					if (eintrag == null) continue;
					TableEntry e = new TableEntry(eintrag.optString(KEY_NAME, null), eintrag.optString(KEY_TYPE, null));
					e.setSelected(eintrag.optBoolean(KEY_SELECTED, false));
					// If the key is missing, the view flag stays as the TableEntry constructor
					// derived it.
					e.setView(eintrag.optBoolean(KEY_VIEW, e.isView())); // fehlt der Schluessel, verhaelt sich wie das alte Objekt
					liste.add(e);
				}
			}
			TableSelectionModel model = new TableSelectionModel();
			model.selection = liste;
			return model;
		} catch (JSONException e) {
			throw new IOException("Die Auswahldatei ist beschaedigt: " + file.getAbsolutePath(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Liest den Altbestand: eine Java-serialisierte Liste von {@link TableEntry}-Objekten.
	 * Nicht erlaubte Klassen werden vom Filter mit {@code InvalidClassException} abgelehnt;
	 * Listenelemente anderer Typen werden uebersprungen.
	 */
	@SuppressWarnings("unchecked")
	private static TableSelectionModel fromLegacyStream(File file) throws IOException, ClassNotFoundException {
		try (FileInputStream fin = new FileInputStream(file);
				ObjectInputStream oin = new ObjectInputStream(fin)) {
			// Must be set before readObject; the filter cannot be installed once reading has
			// started.
			oin.setObjectInputFilter(ObjectInputFilter.Config.createFilter(LEGACY_FILTER_PATTERN));
			Object eingelesen = oin.readObject();
			if (!(eingelesen instanceof List)) {
				throw new IOException("Die Auswahldatei enthaelt keine Tabellenauswahl: " + file.getAbsolutePath()); //$NON-NLS-1$
			}
			List<TableEntry> liste = new ArrayList<>();
			// Elements of other types, and nulls, are dropped without a warning.
			for (Object o : (List<Object>) eingelesen) {
				if (o instanceof TableEntry e) {
					liste.add(e);
				}
			}
			LOG.info("Tabellenauswahl im alten Format gelesen ({} Eintraege) - beim naechsten Speichern entsteht daraus eine JSON-Datei.", Integer.valueOf(liste.size()));
			TableSelectionModel model = new TableSelectionModel();
			model.selection = liste;
			return model;
		} catch (InvalidClassException e) {
			throw new IOException("Die Auswahldatei wurde aus Sicherheitsgruenden abgelehnt: " + file.getAbsolutePath(), e); //$NON-NLS-1$
		}
	}
}
