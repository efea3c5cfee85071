package de.velvonia.metaengine.schema2;

/** Format of the collected plan text. */
public enum PlanFormat {
    /**
     * Plan in JSON format.
     */

    JSON("JSON plan"),
    /**
     * Plan in text format.
     */
    TEXT("text plan"),
    /**
     * No plan.
     */
    NONE("no plan");

    /**
     * Each constant carries a fixed label, for example "JSON plan" for JSON.
     */
    private final String label;

    PlanFormat(String label) {
        this.label = label;
    }
}
