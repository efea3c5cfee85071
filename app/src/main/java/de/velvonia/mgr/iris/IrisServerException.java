package de.velvonia.mgr.iris;

/**
 * Error from the Atelier REST layer. Carries a machine-readable {@link ErrorCode} and the
 * HTTP status (-1 for local problems such as a missing web server).
 */
public final class IrisServerException extends Exception {

    private final ErrorCode code;
    /**
     * -1 when no HTTP response exists. The constructors without a status argument use it, e.g. for
     * NO_PASSWORD or transport failures.
     */
    private final int httpStatus;

    public IrisServerException(ErrorCode code, String message) {
        this(code, -1, message, null);
    }

    public IrisServerException(ErrorCode code, String message, Throwable cause) {
        this(code, -1, message, cause);
    }

    public IrisServerException(ErrorCode code, int httpStatus, String message) {
        this(code, httpStatus, message, null);
    }

    /**
     * cause may be null; the shorter constructors pass null.
     */
    public IrisServerException(ErrorCode code, int httpStatus, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.httpStatus = httpStatus;
    }

    /**
     * The machine-readable kind of this error.
     */
    public final ErrorCode getCode() {
        return code;
    }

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
}
