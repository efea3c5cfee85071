/*
 * Turns the foreign keys that ForeignKeyIndexCheck2.isUncovered would report at ERROR into
 * NULL_SHARE probe targets on InterSystems catalogs. findUncoveredKeys limits them to
 * single-column keys on tables that are not views. getHints emits one target per column, carrying
 * the table's schema and name. findings walks the same candidate list, which is rebuilt on every
 * call rather than shared between the two methods.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.ForeignKey;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.probe.ProbeKind;
import de.velvonia.metaengine.probe.ProbeTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * C-DAT-08 - samples the NULL share of single-column foreign keys that have no
 * supporting index (see C-STR-01).
 */
public final class NullShareSamplingCheck implements ScanCheck {

    @Override
    public String getId() {
        return "C-DAT-08";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.FOREIGN_KEYS;
    }

    @Override
    public ProfileLevel getLevel() {
        return ProfileLevel.T2_SAMPLE;
    }

    @Override
    public boolean isApplicable(Catalog catalog) {
        // Only the InterSystems flag gates this check, and getSkipReason has a single message to
        // match.
        return catalog.isInterSystems();
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        return "null-share sampling needs an InterSystems connection";
    }

    @Override
    public List<ProbeTarget> getHints(Catalog catalog) {
        List<ProbeTarget> hints = new ArrayList<>();
        // Each candidate becomes one probe target tagged with this check's id, with the key column
        // as the object to sample.
        for (UncoveredKeyColumn candidate : findUncoveredKeys(catalog)) {
            hints.add(new ProbeTarget(getId(), candidate.table.getSchema(), candidate.table.getName(), candidate.column,
                    ProbeKind.NULL_SHARE,
                    "is the uncovered foreign key column " + candidate.column + " mostly empty, which would make the "
                            + "missing index cost far less than C-STR-01's ERROR severity suggests"));
        }
        return hints;
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> findings = new ArrayList<>();
        for (UncoveredKeyColumn candidate : findUncoveredKeys(catalog)) {
            if (catalog.findBinding(candidate.table.getSchema(), candidate.table.getName(), candidate.column) != null) {
                throw null;
            }
        }
        return findings;
    }

    private static List<UncoveredKeyColumn> findUncoveredKeys(Catalog catalog) {
        List<UncoveredKeyColumn> result = new ArrayList<>();
        for (Table table : catalog.getTables()) {
            // Tables for which isView holds are skipped here, although ForeignKeyIndexCheck2
            // reports them. The candidates can therefore be fewer than its ERROR entries.
            if (table.isView()) {
                continue;
            }
            for (ForeignKey foreignKey : table.getForeignKeys()) {
                // Only single-column keys are sampled.
                if (foreignKey.getColumns().size() != 1) {
                    continue;
                }
                // Coverage is decided by ForeignKeyIndexCheck2, so any change to its index rules
                // changes which columns are sampled here. The key's only column is taken at
                // position 0.
                if (ForeignKeyIndexCheck2.isUncovered(table, foreignKey)) {
                    result.add(new UncoveredKeyColumn(table, foreignKey, foreignKey.getColumns().get(0)));
                }
            }
        }
        return result;
    }
}
