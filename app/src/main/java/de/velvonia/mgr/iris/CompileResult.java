package de.velvonia.mgr.iris;

import java.util.List;

/**
 * The result of an Atelier compile run. {@code success == true} means the server reported
 * no status errors; the compiler console output is in {@link #getConsole()}.
 */
public final class CompileResult {

    private final boolean success;
    private final String summary;
    private final List<String> errors;
    private final List<String> console;

    /**
     * compile passes List.copyOf copies, so errors and console are immutable. summary is an empty
     * string, not null, when the server sends none.
     */
    CompileResult(boolean success, String summary, List<String> errors, List<String> console) {
        this.success = success;
        this.summary = summary;
        this.errors = errors;
        this.console = console;
    }

    /**
     * {@code true} if the server reported no status error for the run.
     */
    public final boolean getSuccess() {
        return success;
    }

    /**
     * The server's summary line.
     */
    public final String getSummary() {
        return summary;
    }

    /**
     * Compile errors. Empty on success.
     */
    public final List<String> getErrors() {
        // Messages are already XML-unescaped. Success is defined by this list being empty, so
        // getSummary may be non-empty even on success.
        return errors;
    }

    /**
     * The complete compiler console output.
     */
    public final List<String> getConsole() {
        return console;
    }
}
