package de.velvonia.mgr.iris;

/**
 * Error from the Atelier REST layer. Carries a machine-readable {@link ErrorCode} and the
 * HTTP status (-1 for local problems such as a missing web server).
 */
public final class AtelierException extends Exception {

    private final ErrorCode code;
    /**
     * -1 when no HTTP response exists. The constructors without a status argument use it, e.g. for
     * NO_PASSWORD or transport failures.
     */
    private final int httpStatus;

    public AtelierException(ErrorCode code, String message) {
        this(code, -1, message, null);
    }

    public AtelierException(ErrorCode code, String message, Throwable cause) {
        this(code, -1, message, cause);
    }

    public AtelierException(ErrorCode code, int httpStatus, String message) {
        this(code, httpStatus, message, null);
    }

    /**
     * cause may be null; the shorter constructors pass null.
     */
    public AtelierException(ErrorCode code, int httpStatus, String message, Throwable cause) {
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
}
