package de.velvonia.metaengine.schema2;

/** Severity of a finding. */
public enum Severity {
    /**
     * Error.
     */
    ERROR,
    /**
     * Warning.
     */
    WARNING,
    /**
     * Information.
     */
    INFO;
}
