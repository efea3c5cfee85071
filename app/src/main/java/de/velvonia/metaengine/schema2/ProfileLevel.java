package de.velvonia.metaengine.schema2;

/**
 * How deep a scan reads, as one scale. Each level includes the ones
 * declared before it.
 */
public enum ProfileLevel {

    /**
     * Declaration order is the depth scale. includes() compares ordinals, so reordering or
     * inserting constants changes what each level covers.
     */
    T0_CATALOG("Catalog"),
    T1_WORKLOAD("Workload and plans"),
    T2_SAMPLE("Data sample"),
    T3_FULL("Full count");

    private final String label;

    ProfileLevel(String label) {
        this.label = label;
    }

    /** The level as human-readable text. */
    public String getLabel() {
        return label;
    }

    /** True when this level covers everything down to the required one. */
    public boolean includes(ProfileLevel required) {
        // Example: T2_SAMPLE.includes(T1_WORKLOAD) is true (2 >= 1). A null requirement is always
        // met.
        return required == null || ordinal() >= required.ordinal();
    }
}
