package de.velvonia.mgr.querycloud;

import java.sql.SQLException;

/**
 * The SQL state is the ErrorCode's code, so plain JDBC callers can also tell the kinds apart.
 */
public final class QueryCloudException extends SQLException {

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
        // With a null code the SQL state stays null, yet getQueryCloudErrorCode reports
        // RESOURCE_EXHAUSTED. The two getters then disagree.
        super(message, errorCode == null ? null : errorCode.getSqlState(), cause);
        this.errorCode = errorCode == null ? ErrorCode.RESOURCE_EXHAUSTED : errorCode;
        this.sourceName = sourceName;
    }

    public static QueryCloudException resourceExhausted(Throwable cause) {
        String message = "Das Zwischenergebnis ueberschreitet den verfuegbaren Speicher. Schraenken Sie mit WHERE ein, oder materialisieren Sie die Quelle.";
        return new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED, (String) null, message, cause);
    }

    public ErrorCode getQueryCloudErrorCode() {
        return this.errorCode;
    }

}
