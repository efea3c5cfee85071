package de.velvonia.mgr.iris;

/**
 * Classification of Atelier REST errors for the UI layer.
 */
public enum ErrorCode {

    /** No usable web server address for the connection. */
    NO_WEBSERVER,

    /** No usable HTTP response: connection refused, timeout, interruption or another I/O failure. */
    NETWORK,

    /** 401 from the web server - the login was rejected. */
    AUTH_FAILED,

    /** No password is available for the connection. */
    NO_PASSWORD,

    /** 403 - the user is not allowed to use the Atelier API. */
    FORBIDDEN,

    /** Namespace or document does not exist. */
    NOT_FOUND,

    /** A response or request body could not be understood or built as Atelier JSON. */
    PROTOCOL_ERROR,

    /** The server reported an error or answered with an error HTTP status. */
    SERVER_ERROR,

    /** The server rejected the request as invalid (e.g. a malformed search expression). */
    INVALID_REQUEST
}
