package de.velvonia.mgr;

import de.velvonia.log.Log;

/**
 * Setzt {@code hsqldb.method_class_names} auf die ausgelieferte UCanAccess-Freigabe.
 */
public final class HsqldbMethodClassGuard {

	private static final Log LOG = Log.get(HsqldbMethodClassGuard.class);

	/** Die vom UCanAccess benoetigte Freigabe. */
	private static final String ALLOWED = "net.ucanaccess.converters.Functions.*" //
			+ ";" + "net.ucanaccess.converters.FunctionsAggregate.*";
	private static final String PROPERTY = "hsqldb" + "." + "method_class_names";

	private HsqldbMethodClassGuard() {
	}

	/**
	 * Setzt die Systemeigenschaft auf die Freigabe, falls sie einen anderen Wert hat; ein zuvor
	 * gesetzter abweichender Wert wird protokolliert.
	 */
	public static void restrictMethodClassNames() {
		String current = System.getProperty(PROPERTY);
		// Returns early when the value already matches, so the property is rewritten and a warning
		// logged only when it differs.
		if (ALLOWED.equals(current)) {
			return;
		}
		System.setProperty(PROPERTY, ALLOWED);
		// A property that was unset is set without a message; only overriding an existing,
		// different value is logged.
		if (current != null) {
			LOG.warn("Die Systemeigenschaft " + PROPERTY + " war auf '" + current + "' gesetzt und wird auf die"
					+ " ausgelieferte Freigabe zurueckgesetzt. Eine weiter gefasste Freigabe wuerde CVE-2022-41853"
					+ " wieder aufmachen (Issue #766).");
		}
	}
}
