/*
 * Holds one namespace's name, file name, remote and availability flags, its schema list, and the
 * tables and views loaded for it. setSchemas must come first, because getSchema, getTables,
 * getViews and initTableList all iterate that list. initTableList then files each loaded table
 * into its schema through getSchema, keeps a list copy of the map's values and marks the tables as
 * loaded. setSchemas(null) clears that mark again.
 */
package de.melbedor.cachemonitor.config;

import de.velvonia.log.Log;
import de.velvonia.metaengine.schema.DBSchema;
import de.velvonia.metaengine.schema.DBTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * class representing a namespace (a.k.a. catalog or database)
 */
public final class Namespace implements Serializable, Cloneable {

    private static final Log LOG = Log.get(Namespace.class);

	/** if namespace is mandatory and none is specified, the following constant will be used. */
	public static final String DEFAULT_NAMESPACE_NAME = "*default*";
	/** Obergrenze der namentlich aufgefuehrten Schemata in Meldungen, die viele Schemata betreffen. */
	private static final int MAX_REPORTED_SCHEMAS = 10;

    private String _filename;
	private boolean _remote;
	private boolean _available;
	private String _namespacename;
    /**
     * getTables and getViews gather their results from these schema objects, into which
     * initTableList adds the tables.
     */
    private List<DBSchema> _schemasAsList;
    private boolean _tablesAreLoaded;
    private Map<String, DBTable> _tablesAndViews;
    private List<DBTable> _tablesAndViewsAsList;
 
    
    /**
     * Setzt den Namen des Namespaces
     *
     * @param namespace Der Name
     */
	public final void setNamespaceName(String namespace) {
        _namespacename = namespace;
    }

    /**
     * Liefert den Namen des Namespaces.
     *
     * @return Die Namespace-Bezeichnung
     */
    public final String getNamespaceName() {
        return _namespacename;
    }

    /**
     * @param schemas the schemas to set
     */
	public final void setSchemas(List<DBSchema> schemas) {
        _schemasAsList = schemas;
        if (_schemasAsList == null) {
        	_tablesAreLoaded = false; // without schemas the tables no longer count as loaded
        }
    }

	/**
     * @return the schemas
     */
    public final List<DBSchema> getSchemas() {
        return _schemasAsList;
    }

    public final boolean isRemote() {
        return _remote;
    }

    public final void setRemote(boolean b) {
        _remote = b;
    }

    public final boolean isAvailable() {
        return _available;
    }

    public final void setAvailable(boolean b) {
        _available = b;
    }

    @Override
public final String toString() {
        return _namespacename;
    }

	public final String getFilename() {
        return _filename;
    }

    public final void setFilename(String namespaceFileName) {
        _filename = namespaceFileName;
    }

    public final List<DBTable> getTablesAndViews() {
        return _tablesAndViewsAsList;
    }

    /**
     * A table whose schema is not found is counted and not added, and only the first ten distinct
     * schema names are kept for the log: 500 orphan tables spread over 12 schemas log 500 with 10
     * names.
     */
    public final void initTableList(Map<String, DBTable> tables_and_views) {
    	int unzuordenbar = 0;
    	Set<String> betroffeneSchemata = new LinkedHashSet<>();
    	for (DBTable t: tables_and_views.values()) {
    		// Lookup ignores case, and a table with a null schema goes to the default schema, see
    		// getSchema.
    		DBSchema s = this.getSchema(t.getSchema());
			if (s != null) {
    			s.addTable(t);
    		} else {
    			unzuordenbar++;
    			// The LinkedHashSet ignores repeated names and keeps the order they were first
    			// seen in; a null schema is listed as "null".
    			if (betroffeneSchemata.size() < MAX_REPORTED_SCHEMAS) {
    				betroffeneSchemata.add(String.valueOf(t.getSchema()));
    			}
    		}
    	}
    	if (unzuordenbar > 0) {
    		// Tabellen, deren Schema nicht in der Schemaliste steht, verschwinden sonst stillschweigend.
    		LOG.warn("Namespace '" + _namespacename + "': " + unzuordenbar + " von " + tables_and_views.size()
    				+ " geladenen Tabellen/Views wurden verworfen, weil kein passendes Schema in der Schemaliste"
    				+ " steht - sie erscheinen nicht in der Oberflaeche. Betroffene Schemanamen (max. "
    				+ MAX_REPORTED_SCHEMAS + "): " + betroffeneSchemata);
    	}
    	// The flag is set even when some tables were discarded.
    	_tablesAreLoaded = true;
        _tablesAndViews = tables_and_views;
        // The list is a copy of the values at this moment, so later changes to the map do not show
        // in getTablesAndViews.
        _tablesAndViewsAsList = new ArrayList<>(tables_and_views.values());        
    }
    
    /**
     * A null name returns the first schema flagged as default. If there is none, the name loop
     * runs, and because equalsIgnoreCase(null) is false, the method returns null. Otherwise the
     * first name match ignoring case wins, so "dbo" finds "DBO".
     */
    public final DBSchema getSchema(String schemaName) {
    	if (schemaName == null) {
	    	for (DBSchema s : _schemasAsList) {
	    		if (s.isDefault()) {
	    			return s;
	    		}
	    	}
    	}
        for (DBSchema s : _schemasAsList) {
            if (s.getName().equalsIgnoreCase(schemaName)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call from the schemas' table collections and skips schemas that
     * return null; getViews does the same for views.
     */
    public final List<DBTable> getTables() {
    	List<DBTable> tables_only = new ArrayList<>();
        for	(DBSchema schema : _schemasAsList) {
            Collection<DBTable> tbl = schema.getTablesOnly();
            if (tbl != null) {
                tables_only.addAll(tbl);
            }                
        }
        return tables_only;
    }

    public final List<DBTable> getViews() {
        List<DBTable> views_only = new ArrayList<>();
        for	(DBSchema schema : _schemasAsList) {
        	Collection<DBTable> vw = schema.getViews();
        	if (vw != null) {
        		views_only.addAll(vw);
        	}
        }
        return views_only;
    }
    
    public final boolean areTablesLoaded() {
        return _tablesAreLoaded;
    }    
    
	/**
	 * Exact, case-sensitive comparison with DEFAULT_NAMESPACE_NAME.
	 */
	public final boolean isDefault() {
		return _namespacename.equals(DEFAULT_NAMESPACE_NAME);
	}
	
	public final static boolean isDefault(String namespace) {
        return namespace.equals(DEFAULT_NAMESPACE_NAME);
	}
	
}
