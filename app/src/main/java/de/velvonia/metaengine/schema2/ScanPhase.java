package de.velvonia.metaengine.schema2;

/**
 * Stage of a scan's progress.
 */
public enum ScanPhase {

    /**
     * Each label is display text and is returned unchanged by getLabel().
     */
    CATALOG("Catalog"),
    WORKLOAD("Workload"),
    SAMPLE("Sample"),
    CHECKS("Checks");

    private final String label;

    ScanPhase(String label) {
        this.label = label;
    }

    /** The phase as human-readable text. */
    public String getLabel() {
        return label;
    }
}
