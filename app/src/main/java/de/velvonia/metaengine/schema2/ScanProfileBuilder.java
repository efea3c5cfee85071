/*
 * Collects the settings of a ScanProfile in package-visible fields that the ScanProfile
 * constructor reads directly, copying the area and filter sets. A builder changed after build()
 * therefore leaves the profile already built untouched. Each setter normalises its argument and
 * returns the builder for chaining. build() can be called repeatedly and makes a new profile each
 * time.
 */
package de.velvonia.metaengine.schema2;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Builder of the immutable {@link ScanProfile}. The setters coerce their
 * input: negative limits are clamped, a missing level becomes T0_CATALOG,
 * missing or empty areas mean all areas, and filter names are trimmed and
 * upper-cased.
 */
public final class ScanProfileBuilder {

    final String name;
    /**
     * A builder that never calls setLevel keeps T1_WORKLOAD; only an explicit setLevel(null)
     * yields T0_CATALOG.
     */
    ProfileLevel level = ProfileLevel.T1_WORKLOAD;
    Set<MetadataKind> areas = EnumSet.allOf(MetadataKind.class);
    Set<String> filters = new LinkedHashSet<>();
    boolean verbose = false;
    /**
     * These defaults hold until a setter is called; the setters then clamp negative values to 0,
     * except rowLimit, whose floor is 1.
     */
    long minRows = 100_000;
    int rowLimit = 100_000;
    int topN = 10;
    int windowSeconds = 120;
    int probesPerTable = 8;
    int offsetRows = 0;
    boolean includeCatalog = true;
    boolean explainPlans = false;
    boolean advisoryOnly = true;

    ScanProfileBuilder(String name) {
        // A null or blank name becomes "Custom"; any other name is kept as given, without
        // trimming.
        this.name = name == null || name.isBlank() ? "Custom" : name;
    }

    public ScanProfileBuilder setLevel(ProfileLevel level) {
        this.level = level == null ? ProfileLevel.T0_CATALOG : level;
        return this;
    }

    /** Sets the areas; a missing or empty set switches everything on again (all). */
    public ScanProfileBuilder setAreas(Set<MetadataKind> areas) {
        // The empty case is handled before EnumSet.copyOf, which throws on an empty collection
        // that is not itself an EnumSet. The copy also keeps later changes to the caller's set out
        // of the builder.
        this.areas = areas == null || areas.isEmpty()
            ? EnumSet.allOf(MetadataKind.class) : EnumSet.copyOf(areas);
        return this;
    }

    /** Sets the table filters and upper-cases them. */
    public ScanProfileBuilder setFilters(Iterable<String> filters) {
        // Example: [" orders ", "Orders", null, ""] becomes {ORDERS}: nulls and blanks are
        // dropped, duplicates collapse after upper-casing, and insertion order is kept.
        // ScanProfile.includesName compares against this upper-case form.
        var normalized = new LinkedHashSet<String>();
        if (filters != null) {
            for (var filter : filters) {
                if (filter != null && !filter.isBlank()) {
                    normalized.add(filter.trim().toUpperCase(Locale.ROOT));
                }
            }
        }
        this.filters = normalized;
        return this;
    }

    public ScanProfileBuilder setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public ScanProfileBuilder setMinRows(long rows) {
        minRows = Math.max(0, rows);
        return this;
    }

    public ScanProfileBuilder setRowLimit(int rowLimit) {
        // Unlike the other limits, the row limit can never be 0: setRowLimit(0) gives 1, while
        // setTopN(-5) gives 0.
        this.rowLimit = Math.max(1, rowLimit);
        return this;
    }

    public ScanProfileBuilder setTopN(int topN) {
        this.topN = Math.max(0, topN);
        return this;
    }

    public ScanProfileBuilder setWindowSeconds(int seconds) {
        windowSeconds = Math.max(0, seconds);
        return this;
    }

    public ScanProfileBuilder setProbesPerTable(int probesPerTable) {
        this.probesPerTable = Math.max(0, probesPerTable);
        return this;
    }

    public ScanProfileBuilder setOffsetRows(int offsetRows) {
        this.offsetRows = Math.max(0, offsetRows);
        return this;
    }

    public ScanProfileBuilder setIncludeCatalog(boolean includeCatalog) {
        this.includeCatalog = includeCatalog;
        return this;
    }

    public ScanProfileBuilder setExplainPlans(boolean explainPlans) {
        this.explainPlans = explainPlans;
        return this;
    }

    public ScanProfileBuilder setAdvisoryOnly(boolean advisoryOnly) {
        this.advisoryOnly = advisoryOnly;
        return this;
    }

    public ScanProfile build() {
        return new ScanProfile(this);
    }
}
