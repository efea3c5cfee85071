package de.velvonia.mgr;

import java.awt.Component;

/**
 * Empfaenger der Meldungen eines Managers: Fehler, Statustexte und das Fenster, ueber dem ein Dialog erscheint.
 */
public interface IDbManagerMessageListener {

	/** Meldet einen Fehler. */
	void handle(Exception e);

	/** Zeigt einen Statustext. */
	void setStatusMsg(String message);

	/** Elternfenster fuer Dialoge; {@code null} ohne. */
	Component getParentComp();
}
