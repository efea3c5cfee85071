/*
 * Asks the user for proxy sign-in credentials in a modal Swing dialog, serving as a
 * ProxyCredentialProvider. Callers should check allowsPrompt first, because it returns false when
 * there is no display. provideCredentials then builds the dialog and shows it on the Event
 * Dispatch Thread, and a calling background thread blocks until the user answers.
 */
package de.velvonia.gui.dialogs;

import de.velvonia.mgr.ProxyAuthRequest;
import de.velvonia.mgr.ProxyCredentialProvider;
import de.velvonia.mgr.ProxyCredentials;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Fragt den Anwender nach den Anmeldedaten fuer einen Proxy. Ohne Bildschirm (headless) wird nicht gefragt.
 */
public class ProxyCredentialDialog implements ProxyCredentialProvider {

	private final Component parent;

	/** @param parent das Fenster, ueber dem der Dialog erscheint; {@code null} ohne */
	public ProxyCredentialDialog(Component parent) {
		this.parent = parent;
	}

	@Override
	public boolean allowsPrompt() {
		return !GraphicsEnvironment.isHeadless();
	}

	/** Zeigt den Dialog auf dem Event Dispatch Thread; {@code null}, wenn der Anwender abbricht. */
	@Override
	public ProxyCredentials provideCredentials(ProxyAuthRequest request) {
		// The lambda may run on the Event Dispatch Thread while the caller waits, so the answer
		// comes back through this holder. It stays null when the user cancels or closes the
		// dialog.
		AtomicReference<ProxyCredentials> answer = new AtomicReference<>();
		Runnable prompt = () -> {
			JTextField user = new JTextField(20);
			JPasswordField password = new JPasswordField(20);
			JPanel panel = new JPanel(new GridLayout(0, 1));
			panel.add(new JLabel((request.invalidPrevious() ? "The proxy rejected the credentials. " : "")
					+ "Sign in to the proxy " + request.host() + ":" + request.port()
					+ (request.realm() == null ? "" : " (" + request.realm() + ")")));
			panel.add(new JLabel("User"));
			panel.add(user);
			panel.add(new JLabel("Password"));
			panel.add(password);
			if (JOptionPane.showConfirmDialog(parent, panel, "Proxy sign-in", JOptionPane.OK_CANCEL_OPTION)
					== JOptionPane.OK_OPTION) {
				answer.set(new ProxyCredentials(user.getText(), password.getPassword()));
			}
		};
		try {
			// invokeAndWait throws an Error when called from the Event Dispatch Thread itself, so
			// there the prompt runs directly.
			if (SwingUtilities.isEventDispatchThread()) {
				prompt.run();
			} else {
				SwingUtilities.invokeAndWait(prompt);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag. The method then returns null, as if the user had
			// cancelled, unless an answer was already set.
			Thread.currentThread().interrupt();
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
		return answer.get();
	}
}
