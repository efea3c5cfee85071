package de.velvonia.mgr.querycloud;

/**
 * Unchecked failure of the Query Cloud. Its SQL state is the ErrorCode's code, which
 * {@link ConnectionHelper} passes on in the SQLException it throws, so plain JDBC callers can also
 * tell the kinds apart.
 */
public final class QueryCloudException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    private final String sourceName;

    public QueryCloudException(ErrorCode errorCode, String message) {
        this(errorCode, (String) null, message, (Throwable) null);
    }

    public QueryCloudException(ErrorCode errorCode, String message, Throwable cause) {
        this(errorCode, (String) null, message, cause);
    }

    public QueryCloudException(ErrorCode errorCode, String sourceName, String message, Throwable cause) {
        // A null code counts as RESOURCE_EXHAUSTED, for the SQL state as well.
        super(message, cause);
        this.errorCode = errorCode == null ? ErrorCode.RESOURCE_EXHAUSTED : errorCode;
        this.sourceName = sourceName;
    }

    public static QueryCloudException resourceExhausted(Throwable cause) {
        String message = "Das Zwischenergebnis ueberschreitet den verfuegbaren Speicher. Schraenken Sie mit WHERE ein, oder materialisieren Sie die Quelle.";
        return new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED, (String) null, message, cause);
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    /** The SQL state of the ErrorCode, e.g. SDL02 for SOURCE_OFFLINE. */
    public String getSQLState() {
        return this.errorCode.getSqlState();
    }

}
