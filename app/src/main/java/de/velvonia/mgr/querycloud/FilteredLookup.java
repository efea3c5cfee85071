/*
 * Wraps a Calcite table Lookup so that names rejected by the TableNameFilter behave as absent:
 * lookups return null and name sets omit them, while accepted entries pass through unchanged.
 */
package de.velvonia.mgr.querycloud;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.lookup.LikePattern;
import org.apache.calcite.schema.lookup.Lookup;
import org.apache.calcite.schema.lookup.Named;

/** Lookup wrapper that hides tables rejected by the TableNameFilter. */
final class FilteredLookup implements Lookup<Table> {
private Lookup delegate;
	private TableNameFilter filter;

	

	FilteredLookup(TableNameFilter filter, Lookup delegate) {
		this.delegate = delegate;
		this.filter = filter;
	}

	@Override
	public Named<Table> getIgnoreCase(String name) {
		Named<Table> hit = delegate.getIgnoreCase(name);
        // Checks the name the delegate matched, not the requested one, because a case-insensitive
        // match may be spelled differently.
        return hit == null || !filter.accepts(hit.name()) ? null : hit;
	}

	@Override
	public Set<String> getNames(LikePattern pattern) {
		Set<String> kept = new LinkedHashSet<>();
        // LinkedHashSet keeps the delegate's iteration order for the names that remain.
        for (String specimen : (Set<String>) delegate.getNames(pattern))
            if (filter.accepts(specimen))
                kept.add(specimen);
        return kept;
	}

	@Override
	public Table get(String name) {
		return filter.accepts(name) ? (Table) delegate.get(name) : null;
	}
    
}
