/*
 * Checks the process ids and lock keys a user picked before a terminate call goes out, and turns
 * server answers into ManagementOperationRefusedException with a readable explanation. The two
 * require methods trim their input and either return it or throw. checkTerminateResult maps the
 * numeric outcome of a process termination. toRefusalException gathers the messages of an
 * exception's cause chain, looks for license or permission markers, and returns null when neither
 * appears.
 */
package de.velvonia.mgr.iris;

import de.velvonia.mgr.ManagementOperationRefusedException;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for validating process and lock input and for translating IRIS
 * server answers into {@link ManagementOperationRefusedException}s.
 */
final class IrisErrors {
    /**
     * At most 18 digits keeps any accepted id within the range of a long; signs, letters and inner
     * blanks are rejected.
     */
    private static final Pattern PID_PATTERN = Pattern.compile("\\d{1,18}");
    // Extracts the missing resource name from a server's access error.
    private static final Pattern LOCK_RESOURCE_PATTERN = Pattern.compile("\\*Resource\\s+(\\S+)\\s+required");

    static String requireProcessId(String processId)
            throws ManagementOperationRefusedException {
        // Null becomes empty so one test covers null, blank and whitespace-only input; for example
        // ' 4711 ' is accepted and returned as '4711', while '12a' or '-5' throw.
        String normalized = (processId == null) ? "" : processId.trim();
        if (normalized.isEmpty() || !PID_PATTERN.matcher(normalized).matches()) {
            throw new ManagementOperationRefusedException(
                    "Terminate Process",
                    "Terminate Process was not sent to the server.\n\nThe selected row does not carry a usable process id"
                            + (normalized.isEmpty() ? "" : " (read: '" + normalized + "')") + ".\n"
                            + "Refresh the process list and select the row again.");
        }
        return normalized;
    }

    static String requireLockKey(String key) throws ManagementOperationRefusedException {
        // Only emptiness is checked; any non-blank key is returned trimmed with no format check.
        String normalized = (key == null) ? "" : key.trim();
        if (normalized.isEmpty()) {
            throw new ManagementOperationRefusedException(
                    "Terminate Lock",
                    "Terminate Lock was not sent to the server.\n\n"
                            + "No lock was selected, or the selected row carries no delete key.\n"
                            + "Select a row in the lock details below the process list and try again.");
        }
        return normalized;
    }

    // A result of 1 means the process was terminated; any other code is reported.
    static void checkTerminateResult(long result, String processId) throws ManagementOperationRefusedException {
        if (1L == result) {
            return;
        }
        String reason;
        // Known codes 0 to -4 get a fixed explanation; any other value is quoted, e.g. 5 gives
        // 'The server answered with code 5.'
        switch ((int) result) {
            case 0:
                reason = "The server reports that this process is exempt from termination - system processes such as the garbage collector or the write daemon are.";
                break;
            case -1:
                reason = "The server reports that this process is not responding.";
                break;
            case -2:
                reason = "The server reports that this process is inactive or no longer exists.";
                break;
            case -3:
                reason = "The server reports that there is no InterSystems IRIS process with this id.";
                break;
            case -4:
                reason = "The server reports that this process has an open transaction that is currently being rolled back.";
                break;
            default:
                reason = "The server answered with code " + result + ".";
                break;
        }
        throw new ManagementOperationRefusedException(
                "Terminate Process",
                "Process " + processId + " was not terminated.\n\n" + reason + "\n\n"
                        + "The process list may be out of date - refresh it to see the current state.");
    }

    // Returns null when the cause chain shows neither a license nor a permission problem.
    static ManagementOperationRefusedException toRefusalException(
            String condition, String what, Throwable thrown) {
        StringBuilder found = new StringBuilder();
        Throwable current = thrown;
        int depth = 0;
        // Walks at most 12 levels of the cause chain, adding each non-null message on its own
        // line; the depth cap and the self-cause test keep a cyclic chain from looping forever.
        while (current != null && depth < 12) {
            if (null != current.getMessage()) {
                found.append(current.getMessage()).append('\n');
            }
            if (current == current.getCause()) {
                break;
            }
            current = current.getCause();
            depth++;
        }
        String message = found.toString().trim();
        // With no message anywhere in the chain there is nothing to classify, so null is returned.
        if (message.isEmpty()) {
            return null;
        }
        // Matching is case-insensitive over the messages of all levels, so a marker in a nested
        // cause counts like one in the outer exception.
        String upper = message.toUpperCase(Locale.ROOT);
        boolean licenseViolation = upper.contains("LICENSE VIOLATION");
        boolean protectViolation = upper.contains("<PROTECT>");
        boolean accessDenied = upper.contains("ACCESS DENIED");
        // A license shortage is checked first and wins even when the text also carries a
        // permission marker.
        if (licenseViolation) {
            return new ManagementOperationRefusedException(
                    condition,
                    condition + " was refused by the server for " + what + ".\n\n"
                            + "The server had no free license unit for the additional connection this operation "
                            + "needs. Releasing a lock opens a short-lived connection to the %SYS namespace, "
                            + "because that is the only namespace in which the server's lock API exists.\n"
                            + "Close SQL editor tabs or connections you no longer need and try again.\n\n"
                            + "The server answered: " + firstLine(message),
                    thrown);
        }
        if (!protectViolation && !accessDenied) {
            return null;
        }
        StringBuilder explanation = new StringBuilder();
        explanation.append(condition).append(" was refused by the server for ").append(what).append(".\n\n");
        // Names the missing privilege when the text has the form '*Resource X required', e.g.
        // '*Resource %Admin_Manage:USE required' yields %Admin_Manage:USE; otherwise a general
        // hint is given.
        Matcher resource = LOCK_RESOURCE_PATTERN.matcher(message);
        if (resource.find()) {
            explanation.append("Your account is missing the IRIS privilege ")
                    .append(resource.group(1))
                    .append(". Ask an administrator to grant it, ");
        } else {
            explanation.append("Your account is not allowed to perform this operation on this instance. ")
                    .append("Terminating processes and releasing locks usually requires %Admin_Manage:USE ")
                    .append("and access to the %SYS namespace. Ask an administrator to grant it, ");
        }
        explanation.append("or use the IRIS Management Portal (System Operation > Processes / Locks) instead.")
                .append("\n\nThe server answered: ").append(firstLine(message));
        return new ManagementOperationRefusedException(condition, explanation.toString(), thrown);
    }

    private static String firstLine(String message) {
        int eol = message.indexOf('\n');
        // Returns the text before the first newline, or the whole text when there is none.
        return (eol < 0) ? message : message.substring(0, eol);
    }
}
