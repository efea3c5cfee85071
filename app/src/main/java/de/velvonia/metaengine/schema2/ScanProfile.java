package de.velvonia.metaengine.schema2;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Named scan profile: how deep a scan reads, which areas it covers and
 * the limits it runs with.
 *
 *   QUICK     : up to the catalogue level.
 *   STANDARD  : up to workload and plans.
 *   DEEP      : up to a data sample.
 *
 * The profile is immutable. It comes from one of the presets or
 * {@link #parse(String)}; a copy with changed values comes from
 * {@link #toBuilder()}.
 */
public final class ScanProfile {

    private final String name;
    private final ProfileLevel level;
    private final Set<MetadataKind> areas;
    private final Set<String> filters;
    private final boolean verbose;
    private final long minRows;
    private final int rowLimit;
    private final int topN;
    private final int windowSeconds;
    private final int probesPerTable;
    private final int offsetRows;
    private final boolean includeCatalog;
    private final boolean explainPlans;
    private final boolean advisoryOnly;

    ScanProfile(ScanProfileBuilder builder) {
        name = builder.name;
        level = builder.level;
        // EnumSet.copyOf gives the profile its own set, so later changes to the builder never
        // reach a built profile. The builder always holds an EnumSet, so even an empty one copies
        // without error.
        areas = Collections.unmodifiableSet(EnumSet.copyOf(builder.areas));
        // LinkedHashSet keeps the filter order the builder saw. The names are already trimmed and
        // upper-cased there.
        filters = Collections.unmodifiableSet(new LinkedHashSet<>(builder.filters));
        verbose = builder.verbose;
        minRows = builder.minRows;
        rowLimit = builder.rowLimit;
        topN = builder.topN;
        windowSeconds = builder.windowSeconds;
        probesPerTable = builder.probesPerTable;
        offsetRows = builder.offsetRows;
        includeCatalog = builder.includeCatalog;
        explainPlans = builder.explainPlans;
        advisoryOnly = builder.advisoryOnly;
    }

    /**
     * The presets differ only in name and level; every other value is the builder default.
     */
    public static ScanProfile quick() {
        return builder("Quick").setLevel(ProfileLevel.T0_CATALOG).build();
    }

    public static ScanProfile standard() {
        return builder("Standard").setLevel(ProfileLevel.T1_WORKLOAD).build();
    }

    public static ScanProfile deep() {
        return builder("Deep").setLevel(ProfileLevel.T2_SAMPLE).build();
    }

    /** Profile from a name, case-insensitive; unknown or blank falls back to STANDARD. */
    public static ScanProfile parse(String name) {
        if (name == null) {
            return standard();
        }
        // Locale.ROOT keeps the case mapping independent of the default locale, so "quick" matches
        // under any locale. Blank input trims to an empty string and falls to the default branch.
        switch (name.trim().toUpperCase(Locale.ROOT)) {
            case "QUICK":
                return quick();
            case "DEEP":
                return deep();
            default:
                return standard();
        }
    }

    private static ScanProfileBuilder builder(String name) {
        return new ScanProfileBuilder(name);
    }

    public ScanProfileBuilder toBuilder() {
        // Every field is passed back through its setter, so building from this yields a profile
        // with the same values; re-applying the coercion leaves already coerced values unchanged.
        return new ScanProfileBuilder(name).setLevel(level).setAreas(areas)
            .setFilters(filters).setVerbose(verbose).setMinRows(minRows)
            .setRowLimit(rowLimit).setTopN(topN).setWindowSeconds(windowSeconds)
            .setProbesPerTable(probesPerTable).setOffsetRows(offsetRows).setIncludeCatalog(includeCatalog)
            .setExplainPlans(explainPlans).setAdvisoryOnly(advisoryOnly);
    }

    public String getName() {
        return name;
    }

    public ProfileLevel getLevel() {
        return level;
    }

    /** True when this profile's level covers the required level. */
    public boolean allowsLevel(ProfileLevel required) {
        return level.includes(required);
    }

    /** True when this profile may scan table data. */
    public boolean needsSampling() {
        // This is also true for T3_FULL, since every later level includes T2_SAMPLE.
        return level.includes(ProfileLevel.T2_SAMPLE);
    }

    /** True when the area is switched on. Global rules (null area) always run. */
    public boolean allowsArea(MetadataKind area) {
        return area == null || areas.contains(area);
    }

    /** True when the name is one of the table filters. Case-insensitive. */
    public boolean includesName(String name) {
        // Filters are stored upper-cased, so only the argument is converted. It is not trimmed, so
        // surrounding spaces prevent a match.
        return name != null && filters.contains(name.toUpperCase(Locale.ROOT));
    }

    public boolean isVerbose() {
        return verbose;
    }

    public long getMinRows() {
        return minRows;
    }

    public int getRowLimit() {
        return rowLimit;
    }

    public int getWindowSeconds() {
        return windowSeconds;
    }

    public int getProbesPerTable() {
        return probesPerTable;
    }

    public boolean isAdvisoryOnly() {
        return advisoryOnly;
    }

    @Override
    public String toString() {
        // Example: "Deep (up to Data sample)".
        return name + " (up to " + level.getLabel() + ")";
    }
}
