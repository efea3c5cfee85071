package de.velvonia.metaengine.schema2;

/**
 * Callback for scan progress.
 */
@FunctionalInterface
public interface ProgressListener {

    /** Receives the current stage, its done count and its total. */
    void update(ScanPhase stage, int done, int total);

    /** A listener that drops every update. */
    ProgressListener NONE = (s, d, t) -> {
    };
}
