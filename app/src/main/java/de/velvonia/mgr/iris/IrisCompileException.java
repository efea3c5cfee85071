/*
 * Wraps a failed compile run in a checked exception, building its message from the documents, the
 * namespace and the CompileResult, which stays available to callers.
 */
package de.velvonia.mgr.iris;

import java.util.List;

/**
 * Thrown when an Atelier compile run fails; carries the {@link CompileResult}.
 */
public final class IrisCompileException extends Exception {

    private final CompileResult result;

    public IrisCompileException(String namespace, List<String> documents, CompileResult result) {
        super(buildMessage(namespace, documents, result));
        this.result = result;
    }

    private static String buildMessage(String namespace, List<String> documents, CompileResult result) {
        StringBuilder message = new StringBuilder();
        message.append("Compiling ").append(String.join(", ", documents))
                .append(" in namespace '").append(namespace).append("' failed.");
        String summary = result.getSummary();
        // The summary wins; the individual errors are listed only when the summary is empty, so a
        // message never holds both.
        if (!summary.isEmpty()) {
            message.append("\n\n").append(summary);
        } else if (!result.getErrors().isEmpty()) {
            message.append("\n\n").append(String.join("\n", result.getErrors()));
        }
        // Console output comes last and is appended whenever present, even after a summary or
        // error list.
        if (!result.getConsole().isEmpty()) {
            message.append("\n\nCompiler output:\n").append(String.join("\n", result.getConsole()));
        }
        return message.toString();
    }
}
