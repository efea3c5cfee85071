package de.melbedor.cachemonitor.config;

import java.io.Serializable;

/**
 * Eine Tabelle (oder Sicht) in einer Tabellenauswahl samt Auswahlzustand.
 */
public class TableEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String type;
	private Boolean selected = Boolean.FALSE;
	private boolean view;

	/** Eine Sicht ist ein Eintrag vom Typ {@code VIEW}. */
	public TableEntry(String name, String type) {
		this.name = name;
		this.type = type;
		this.view = "VIEW".equalsIgnoreCase(type);
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isView() {
		return view;
	}

	public void setView(boolean view) {
		this.view = view;
	}
}
