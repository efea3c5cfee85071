package de.velvonia.gui;

import de.velvonia.mgr.IDbManagerMessageListener;

/**
 * Die Oberflaeche, die Manager anlegt und deren Meldungen empfaengt.
 */
public interface UiCallback extends IDbManagerMessageListener {
}
