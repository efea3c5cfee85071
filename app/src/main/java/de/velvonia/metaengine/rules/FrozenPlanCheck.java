/*
 * Reports, per table, the cached statements whose plans are frozen, as a workload-level ScanCheck.
 * findings gets each table's statements from RuleSupport.statementsForTable. It counts the frozen
 * ones and, among them, those whose isForced() is false. A table with any such statement gets a
 * WARNING whose text also states the frozen total, and any remaining frozen statements get a
 * separate INFO entry. The check applies as soon as one plan is not truncated; otherwise the skip
 * reason comes from RuleSupport.explainPlanUnavailable.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;

import java.util.ArrayList;
import java.util.List;

/**
 * C-WRK-04 Frozen plan: plan pinned, index changes ineffective.
 *
 * Per table, frozen plans that lost their stored plan are reported as a
 * warning; frozen plans in general are reported as a note, since index
 * advice on that table does not reach them until they are unfrozen.
 */
public final class FrozenPlanCheck implements ScanCheck {

    @Override
    public String getId() {
        return "C-WRK-04";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.WORKLOAD;
    }

    @Override
    public ProfileLevel getLevel() {
        return ProfileLevel.T1_WORKLOAD;
    }

    @Override
    public boolean isApplicable(Catalog cat) {
        // Any single non-truncated plan is enough; an empty plan list falls through and returns
        // false.
        for (var pl : cat.getPlans()) {
            if (!pl.isTruncated()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getSkipReason(Catalog cat) {
        return RuleSupport.explainPlanUnavailable(cat);
    }

    @Override
    public List<IndexEntry> findings(Catalog cat) {
        var out = new ArrayList<IndexEntry>();
        for (var t : cat.getTables()) {
            var statements = RuleSupport.statementsForTable(cat, t.getSchema(), t.getName());
            int frozen = 0;
            int withoutPlan = 0;
            for (var st : statements) {
                if (!st.isFrozen()) {
                    continue;
                }
                frozen++;
                // Only frozen statements reach this test, so withoutPlan never exceeds frozen,
                // which keeps frozen - withoutPlan below non-negative.
                if (!st.isForced()) {
                    withoutPlan++;
                }
            }
            if (frozen == 0) {
                continue;
            }
            // Defect first, note second.
            if (withoutPlan > 0) {
                // No index name is given, since the finding is about the table as a whole; the
                // detail text repeats the frozen total so the reader sees both counts.
                out.add(new IndexEntry(getId(), Severity.WARNING, t.getSchema(), t.getName(), null,
                    withoutPlan
                        + (withoutPlan == 1 ? " frozen plan on this table has lost its stored plan"
                            : " frozen plans on this table have lost their stored plan"),
                    "The statement is still marked frozen, but the server no longer holds a plan for it. "
                        + "Measured cause: an index the frozen plan used was dropped - Frozen stays 1 and Plan becomes NULL. "
                        + "Until the statement is unfrozen it cannot pick up a better access path, and there is nothing left to inspect.\n"
                        + frozen
                        + " of the cached plans on this table are frozen in total.",
                    "CALL %SYSTEM.SQL.Statement_UnfreezeRelation('" + t.getQualifiedName() + "')"));
            }
            // Both entries can be emitted for one table. Example: 5 frozen statements, 2 of them
            // not forced, give a WARNING counting 2 (naming 5 as the total) and an INFO counting
            // 3.
            if (frozen > withoutPlan) {
                int pinned = frozen - withoutPlan;
                // The INFO entry carries no suggested statement (last argument null), since
                // freezing is treated here as deliberate.
                out.add(new IndexEntry(getId(), Severity.INFO, t.getSchema(), t.getName(), null,
                    pinned + (pinned == 1 ? " cached plan on this table is frozen"
                        : " cached plans on this table are frozen"),
                    "A frozen plan is not re-optimised. Every index recommendation on this table has to be "
                        + "read with that in mind: the new index will be built and maintained, and the frozen "
                        + "statements will keep their old access path until they are unfrozen. "
                        + "This is a note, not a defect - freezing a plan is a deliberate act.",
                    null));
            }
        }
        return out;
    }
}
