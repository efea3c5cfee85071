package de.velvonia.mgr.querycloud;

/** Decides which tables of a source the query cloud shows. */
@FunctionalInterface
interface TableNameFilter
{
    /** @return true if the table of this name stays visible */
    boolean accepts(String name);
}
