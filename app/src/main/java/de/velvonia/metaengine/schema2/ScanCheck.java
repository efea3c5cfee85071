package de.velvonia.metaengine.schema2;

import de.velvonia.metaengine.probe.ProbeTarget;

import java.util.List;
import java.util.Set;

/**
 * A single check.
 *
 * Area, level and codes describe it; they carry no logic. The logic sits in
 * {@link #isApplicable} (does this check have the data it needs, and on this
 * engine) and {@link #findings}.
 *
 * A check that has nothing to look at returns false from isApplicable and
 * explains itself in {@link #getSkipReason}.
 */
public interface ScanCheck {

    /** Primary code, for example "C-WRK-01". */
    String getId();

    /** Area the check belongs to. */
    MetadataKind getArea();

    /**
     * Depth at which the check becomes active (default T0, catalogue only).
     */
    default ProfileLevel getLevel() {
        // Every level includes T0_CATALOG, so a check that keeps this default falls within any
        // profile's level.
        return ProfileLevel.T0_CATALOG;
    }

    /**
     * All codes the check can emit; by default only the primary code.
     *
     * One check can own several, as the index type check owns both
     * C-IDX-01 and C-IDX-02.
     */
    default Set<String> getCodes() {
        // Set.of rejects null, so getId() must not return null while this default is in use.
        return Set.of(getId());
    }

    /** Whether the catalogue carries the data the check needs. */
    default boolean isApplicable(Catalog cat) {
        return true;
    }

    /** Why the check was not applicable. */
    default String getSkipReason(Catalog cat) {
        return "not applicable to this connection";
    }

    /** Probe targets for verifying what the catalogue cannot show; none by default. */
    default List<ProbeTarget> getHints(Catalog cat) {
        return List.of();
    }

    /** The findings. An empty list when there are none. */
    List<IndexEntry> findings(Catalog cat);

    /**
     * Lines for the reasoning section that are not entries; none by default.
     */
    default List<String> getNotes(Catalog cat) {
        return List.of();
    }
}
