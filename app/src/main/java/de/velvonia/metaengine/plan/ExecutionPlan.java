package de.velvonia.metaengine.plan;

/**
 * Structured execution plan returned by IDbManager.findExecutionPlan. No manager builds one yet,
 * so the type carries no data; the text plan comes from getExecutionPlan.
 */
public class ExecutionPlan {
}
