package de.velvonia.metaengine.schema2;

import de.velvonia.metaengine.probe.ProbeKeys;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The immutable in-memory catalog model.
 *
 * <p>A {@code Catalog} consists of the tables of a catalog together with the plans of the given
 * statements, their bindings, counters and reserved table names.
 */
public final class Catalog {

    private final String                 name;
    private final boolean                interSystems;
    private final String                 dialect;
    private final ScanProfile estimator;
    private final TimingSummary         options;
    private final List<StatementPlan>    plans;
    private final Map<String, ProbeKeys> bindings;
    private final List<Table>            tables;
    private final Map<String, Table>     tablesByKey;
    private final Map<String, Integer>   counts;
    private final Set<String>            reservedNames;

    Catalog(CatalogBuilder builder) {
        this.name          = builder.name;
        this.dialect       = builder.dialect;
        // A missing profile falls back to the standard one, so getEstimator never returns null.
        this.estimator     = builder.estimator != null ? builder.estimator : ScanProfile.standard();
        this.options       = builder.options != null ? builder.options : TimingSummary.EMPTY;
        this.interSystems  = builder.interSystems;
        // The copy keeps later builder changes out of this catalog. List.copyOf rejects null
        // elements, so a null table passed to the builder fails here with a NullPointerException.
        this.tables        = List.copyOf(builder.tables);
        this.plans         = List.copyOf(builder.plans);
        this.bindings      = Collections.unmodifiableMap(new LinkedHashMap<>(builder.bindings));
        this.counts        = Collections.unmodifiableMap(new LinkedHashMap<>(builder.counts));
        this.reservedNames = Collections.unmodifiableSet(new LinkedHashSet<>(builder.reservedNames));

        // Two tables with the same key, ignoring case, both stay in getTables(), but findTable
        // returns the one added last.
        Map<String, Table> byKey = new LinkedHashMap<>();
        for (Table table : this.tables) {
            byKey.put(tableKey(table.getSchema(), table.getName()), table);
        }
        this.tablesByKey = Collections.unmodifiableMap(byKey);
    }

    /**
     * The catalog name.
     *
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Returns {@code true} if the catalog was read from an InterSystems server.
     *
     */
    public final boolean isInterSystems() {
        return this.interSystems;
    }

    /**
     * The SQL dialect of the server, e.g. {@code postgresql}; {@code null} if not set.
     *
     */
    public final String getDialect() {
        return this.dialect;
    }

    /**
     * The scan profile; never {@code null}.
     *
     */
    public final ScanProfile getEstimator() {
        return this.estimator;
    }

    /**
     * The execution options; never {@code null}.
     *
     */
    public final TimingSummary getOptions() {
        return this.options;
    }

    /**
     * The plans of the statements; empty if there were none.
     *
     */
    public final List<StatementPlan> getPlans() {
        return this.plans;
    }

    /**
     * Plans that reference the given table; empty if there are none.
     *
     */
    public final List<StatementPlan> findPlans(String schema, String table) {
        // Builds "schema.table", or just "table" when the schema is null or empty. The plan
        // upper-cases it before matching. Example: "sales" and "Orders" give "sales.Orders", which
        // matches a stored key "SALES.ORDERS".
        String             qualified = (schema != null && ! schema.isEmpty() ? schema + "." : "") + table;
        List<StatementPlan> found     = new ArrayList<>();
        for (StatementPlan plan : this.plans) {
            if (plan.referencesTable(qualified)) {
                found.add(plan);
            }
        }
        return found;
    }

    /**
     * The bindings recorded for the given key parts; {@code null} if there are none.
     *
     */
    public final ProbeKeys findBinding(String schema, String table, String plan) {
        // The key must be built with the same ProbeKeys.dedupKey call that produced the stored
        // keys.
        return this.bindings.get(ProbeKeys.dedupKey(schema, table, plan));
    }

    /**
     * All tables of the catalog.
     *
     */
    public final List<Table> getTables() {
        return this.tables;
    }

    /**
     * Returns the table with the given name; {@code null} if the catalog does not contain it.
     *
     * @param schema schema, possibly {@code null}
     * @param name   table name; case-insensitive
     * @return table or {@code null}
     */
    public final Table findTable(String schema, String name) {
        return this.tablesByKey.get(tableKey(schema, name));
    }

    /**
     * The counters by key; empty if none were added.
     *
     */
    public final Map<String, Integer> getCounts() {
        return this.counts;
    }

    /**
     * The reserved table names; empty if none were added.
     */
    public final Set<String> getReservedNames() {
        return this.reservedNames;
    }

    /**
     * Returns {@code true} if at least one table carries statistics.
     */
    public final boolean hasStatistics() {
        // A catalog without tables has no statistics.
        for (Table table : this.tables) {
            if (table.getStatistics().hasStatistics()) {
                return true;
            }
        }
        return false;
    }

    // Case-insensitive lookup key; the schema length keeps schema and name apart.
    private static String tableKey(String schema, String name) {
        String s = schema == null ? "" : schema.toUpperCase(Locale.ROOT);
        String n = name == null ? "" : name.toUpperCase(Locale.ROOT);
        // Example: "AB" and "C" give "2:ABC", while "A" and "BC" give "1:ABC", so the keys stay
        // distinct. A null schema and an empty schema both give "0:" plus the name.
        return s.length() + ":" + s + n;
    }

    /**
     * Starts building a new catalog.
     *
     * @param name         name of the catalog
     * @param interSystems {@code true} for a catalog read from an InterSystems server
     * @return builder
     */
    public static CatalogBuilder builder(String name, boolean interSystems) {
        return new CatalogBuilder(name, interSystems);
    }
}
