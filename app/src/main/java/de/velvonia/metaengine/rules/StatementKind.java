package de.velvonia.metaengine.rules;

/**
 * The kind of a statement by its leading verb, as classified by
 * {@link RuleSupport#classifyStatement(String)}.
 */
enum StatementKind {
    /**
     * OTHER covers null, empty and anything not led by SELECT, INSERT, UPDATE or DELETE.
     */
    READ, WRITE, OTHER
}
