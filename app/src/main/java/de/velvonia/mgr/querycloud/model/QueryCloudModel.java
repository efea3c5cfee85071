/*
 * Root of the persisted query cloud state, holding the sources, views and settings that
 * QueryCloudModelStore binds from JSON and writes back. The lists and the settings are kept
 * non-null: the constructor fills defaults, and the setters replace null with fresh empty values.
 * readOnly exists only at runtime and is set by the store for files with a newer schemaVersion.
 */
package de.velvonia.mgr.querycloud.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Das gesamte Query-Cloud-Modell: Quellen, Views und Einstellungen.
 */
@JsonIgnoreProperties(ignoreUnknown = false)
public final class QueryCloudModel
{
    /** Die schemaVersion, die diese Programmfassung schreibt. */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    private int             schemaVersion;

    private List<QcSource>  sources;

    private List<QcView>    views;

    private QcSettings      settings;

    /**
     * {@code true}, wenn die geladene Datei aus einer neueren Programmfassung stammte
     * (nur lesend uebernommen). Nie gespeichert.
     */
    @JsonIgnore
    private boolean         readOnly;

    public QueryCloudModel()
    {
        // A model created in memory carries the current version, so it is written with that
        // version; a loaded file overrides it through the setter.
        schemaVersion = CURRENT_SCHEMA_VERSION;
        sources       = new ArrayList<>();
        views         = new ArrayList<>();
        settings      = new QcSettings();
    }

    public int getSchemaVersion()
    {
        return schemaVersion;
    }

    public void setSchemaVersion(final int value)
    {
        schemaVersion = value;
    }

    public List<QcSource> getSources()
    {
        return sources;
    }

    public void setSources(final List<QcSource> sources)
    {
        // Null from JSON or from a caller becomes an empty list, so loops over the sources need no
        // null check.
        this.sources = sources != null ? sources : new ArrayList<>();
    }

    public List<QcView> getViews()
    {
        return views;
    }

    public void setViews(final List<QcView> views)
    {
        this.views = views != null ? views : new ArrayList<>();
    }

    public QcSettings getSettings()
    {
        return settings;
    }

    public void setSettings(final QcSettings settings)
    {
        this.settings = settings != null ? settings : new QcSettings();
    }

    /** Ist dieses Modell schreibgeschuetzt (neuere schemaVersion)? */
    @JsonIgnore
    public boolean isReadOnly()
    {
        return readOnly;
    }

    @JsonIgnore
    public void setReadOnly(final boolean value)
    {
        readOnly = value;
    }

    /** Sucht eine Quelle nach Alias (exakter Vergleich). */
    @JsonIgnore
    public QcSource findByAlias(final String alias)
    {
        if (alias == null)
        {
            return null;
        }
        for (final QcSource source : sources)
        {
            // The comparison is case-sensitive, unlike the store's uniqueness check, so looking up
            // sales does not find a source with the alias Sales.
            if (alias.equals(source.getAlias()))
            {
                return source;
            }
        }
        return null;
    }
}
