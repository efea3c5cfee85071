package de.velvonia.mgr.querycloud;

/**
 * Why a connection is borrowed; selects the wording of the pool's exhaustion error.
 */
public enum StatementPurpose {

    /** An ordinary query. */
    QUERY,

    /** The schema build. */
    SCHEMA_BUILD
}
