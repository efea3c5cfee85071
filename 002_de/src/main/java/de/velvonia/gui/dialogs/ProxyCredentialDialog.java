package de.velvonia.gui.dialogs;

import de.velvonia.mgr.ProxyCredentialProvider;

/**
 * Der Anmeldedialog der Oberflaeche fuer einen Proxy; die Oberflaeche implementiert ihn und reicht ihn an
 * {@link de.velvonia.mgr.ProxyAuthenticator#create(ProxyCredentialDialog)}.
 */
public interface ProxyCredentialDialog extends ProxyCredentialProvider {
}
