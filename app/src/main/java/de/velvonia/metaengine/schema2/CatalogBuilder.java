package de.velvonia.metaengine.schema2;

import de.velvonia.metaengine.probe.ProbeKeys;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builder for a catalog.
 *
 */
public final class CatalogBuilder {

    /**
     * The Catalog constructor reads these fields directly and copies the collections. Building
     * again after further changes therefore leaves catalogs already built untouched.
     */
    final String                 name;
    final boolean                interSystems;
    final List<Table>            tables     = new ArrayList<>();
    final List<StatementPlan>    plans      = new ArrayList<>();
    final Map<String, ProbeKeys> bindings   = new LinkedHashMap<>();
    final Map<String, Integer>   counts        = new LinkedHashMap<>();
    final Set<String>            reservedNames = new LinkedHashSet<>();
    /**
     * Left null, Catalog substitutes ScanProfile.standard() and TimingSummary.EMPTY.
     */
    ScanProfile          estimator;
    TimingSummary               options;
    String                       dialect;

    CatalogBuilder(String name, boolean interSystems) {
        this.name         = name;
        this.interSystems = interSystems;
    }

    /**
     * Sets the scan profile.
     *
     * @param estimator scan profile
     * @return this builder
     */
    public final CatalogBuilder setProfile(ScanProfile estimator) {
        this.estimator = estimator;
        return this;
    }

    /**
     * Sets the execution options.
     *
     * @param options options
     * @return this builder
     */
    public final CatalogBuilder addStatementStats(TimingSummary options) {
        this.options = options;
        return this;
    }

    /**
     * Sets the SQL dialect of the server.
     *
     * @param dialect dialect name
     * @return this builder
     */
    public final CatalogBuilder setDialect(String dialect) {
        this.dialect = dialect;
        return this;
    }

    /**
     * Adds a plan; {@code null} is ignored.
     *
     * @param plan plan or {@code null}
     * @return this builder
     */
    public final CatalogBuilder addPlan(StatementPlan plan) {
        if (plan != null) {
            this.plans.add(plan);
        }
        return this;
    }


    /**
     * Adds a table to the catalog.
     *
     * @param table table
     * @return this builder
     */
    public final CatalogBuilder addTable(Table table) {
        // A null table is not filtered out here, unlike in addPlan; build() then fails in
        // List.copyOf.
        this.tables.add(table);
        return this;
    }

    /**
     * Adds the count to the counter of the given key.
     *
     * @param key   key
     * @param count counter increment
     * @return this builder
     */
    public final CatalogBuilder addCount(String key, int count) {
        // The first call stores the count and later calls add to it. Example: ("x", 2) then ("x",
        // 3) gives 5. The sum is an int and wraps on overflow.
        this.counts.merge(key, count, Integer::sum);
        return this;
    }

    /**
     * Reserves a table name.
     *
     * @param reservedName name
     * @return this builder
     */
    public final CatalogBuilder addReservedName(String reservedName) {
        // Names are stored as given and compared case-sensitively; a repeated name is kept once.
        this.reservedNames.add(reservedName);
        return this;
    }

    /**
     * Creates the catalog.
     *
     * @return immutable catalog
     */
    public final Catalog build() {
        return new Catalog(this);
    }
}
