package de.velvonia.mgr;

/** Herkunft eines Treibereintrags. */
public enum DriverSource {

    /** Vom Nutzer hinzugefügter Treiber. */
    CUSTOM,

    /** Eingebauter Treibereintrag, vom Nutzer überschrieben. */
    BUILTIN_OVERRIDE
}
