/*
 * Carries the row limit, timeouts, per-source connection pool limits, name casing mode and SQL
 * logging switch of the query cloud as a plain bean that Jackson binds through its setters. Each
 * value starts with a default from the constructor, and reading a model overwrites only the
 * properties present in the JSON.
 */
package de.velvonia.mgr.querycloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Grenzen und Zeitlimits der Query Cloud. */
@JsonIgnoreProperties(ignoreUnknown = false)
public final class QcSettings
{
    /** Maximale Zeilenzahl einer Federation-Abfrage. */
    private int     maxFederationRows;
    /** Abfrage-Timeout in Sekunden (0 = keins). */
    private int     queryTimeoutSeconds;
    /** Max. Sekunden ohne Fortschritt, bevor eine Abfrage als haengend gilt. */
    private int     stallTimeoutSeconds;
    /** Max. offene Verbindungen pro Quelle. */
    private int     maxConnectionsPerSource;
    /** Max. Wartezeit in Sekunden auf eine freie Verbindung aus dem Pool. */
    private int     poolWaitSeconds;
    /** Leerlaufzeit in Sekunden. */
    private int     idleTimeoutSeconds;
    /** Schreibweise unquotierter Namen, Standard {@code TO_UPPER}. */
    private String  unquotedCasing;
    /** Generiertes SQL mitloggen. */
    private boolean logGeneratedSql;

    /**
     * Defaults apply to new models and to any property absent from a stored file, because Jackson
     * calls this constructor before the setters; for example, a file that sets only
     * maxFederationRows keeps the 300-second stall limit and the pool size of 4.
     */
    public QcSettings()
    {
        maxFederationRows       = 100_000;
        queryTimeoutSeconds     = 0;
        stallTimeoutSeconds     = 300;
        maxConnectionsPerSource = 4;
        poolWaitSeconds         = 30;
        idleTimeoutSeconds      = 900;
        unquotedCasing          = "TO_UPPER";
        logGeneratedSql         = false;
    }

    public int getMaxFederationRows()
    {
        return maxFederationRows;
    }

    /**
     * There is no range check: zero or negative values are stored as given, as in every other
     * setter here.
     */
    public void setMaxFederationRows(final int value)
    {
        maxFederationRows = value;
    }

    public int getQueryTimeoutSeconds()
    {
        return queryTimeoutSeconds;
    }

    public void setQueryTimeoutSeconds(final int value)
    {
        queryTimeoutSeconds = value;
    }

    public int getStallTimeoutSeconds()
    {
        return stallTimeoutSeconds;
    }

    public void setStallTimeoutSeconds(final int value)
    {
        stallTimeoutSeconds = value;
    }

    public int getMaxConnectionsPerSource()
    {
        return maxConnectionsPerSource;
    }

    public void setMaxConnectionsPerSource(final int value)
    {
        maxConnectionsPerSource = value;
    }

    public int getPoolWaitSeconds()
    {
        return poolWaitSeconds;
    }

    public void setPoolWaitSeconds(final int value)
    {
        poolWaitSeconds = value;
    }

    public int getIdleTimeoutSeconds()
    {
        return idleTimeoutSeconds;
    }

    public void setIdleTimeoutSeconds(final int value)
    {
        idleTimeoutSeconds = value;
    }

    public String getUnquotedCasing()
    {
        return unquotedCasing;
    }

    /**
     * Accepts any text, including null; nothing here checks the value against allowed casing
     * modes.
     */
    public void setUnquotedCasing(final String value)
    {
        unquotedCasing = value;
    }

    public boolean isLogGeneratedSql()
    {
        return logGeneratedSql;
    }

    public void setLogGeneratedSql(final boolean value)
    {
        logGeneratedSql = value;
    }
}
