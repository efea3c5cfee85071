package de.velvonia.mgr.querycloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Eine View der Query Cloud: ein Name und ihr SQL ueber die Quellen. */
@JsonIgnoreProperties(ignoreUnknown = false)
public final class QcView
{
    /** Der Name der View in der Federation. */
    private String name;

    private String sql;

    public String getName()
    {
        return name;
    }

    public void setName(final String value)
    {
        name = value;
    }

    public String getSql()
    {
        return sql;
    }

    public void setSql(final String value)
    {
        sql = value;
    }
}
