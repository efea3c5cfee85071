package de.velvonia.mgr.querycloud;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.rel.type.RelProtoDataType;
import org.apache.calcite.schema.Function;
import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.SchemaVersion;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.Wrapper;
import org.apache.calcite.schema.lookup.LikePattern;
import org.apache.calcite.schema.lookup.Lookup;

/**
 * Shows only some tables of a source schema: those on the allowlist of the source (compared
 * case-insensitively; an empty allowlist shows all) and, if asked for, only those whose names Calcite
 * can represent ({@link #needsFilter}). A hidden table looks exactly like a missing one.
 * <p>
 * Implements {@link Wrapper} and passes {@code unwrap} on to the filtered schema, so that a pushed-down
 * scan still finds its JdbcSchema (see {@link LazySourceSchema}).
 */
public final class TableFilteredSchema implements Schema, Wrapper
{
    private final Schema delegate;

    private final TableNameFilter filter;

    /**
     * @param allowlist tables to show, any case; {@code null} or empty shows all
     * @param dropUnrepresentable also hide the tables {@link #needsFilter} names
     */
    public TableFilteredSchema(final Schema delegate, final List<String> allowlist, final boolean dropUnrepresentable)
    {
        final Set<String> allowed = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (allowlist != null)
        {
            for (final String table : allowlist)
            {
                if (table != null)
                {
                    allowed.add(table);
                }
            }
        }
        this.delegate = delegate;
        this.filter = name -> (!dropUnrepresentable || !needsFilter(name))
                && (allowed.isEmpty() || (name != null && allowed.contains(name)));
    }

    private TableFilteredSchema(final Schema delegate, final TableNameFilter filter)
    {
        this.delegate = delegate;
        this.filter = filter;
    }

    /**
     * True for a table name the query cloud does not show: {@code null}, empty or blank, or containing
     * a control character. Calcite's parser rejects empty quoted identifiers and those with a line
     * break; blank names and the other control characters are hidden too, as nobody can type them.
     */
    public static boolean needsFilter(final String tableName)
    {
        return tableName == null || tableName.isBlank() || tableName.chars().anyMatch(Character::isISOControl);
    }

    @Override
    public Lookup<Table> tables()
    {
        return new FilteredLookup(filter, delegate.tables());
    }

    @Override
    public Lookup<? extends Schema> subSchemas()
    {
        return delegate.subSchemas();
    }

    @Deprecated
    @Override
    public Table getTable(final String name)
    {
        return tables().get(name);
    }

    @Deprecated
    @Override
    public Set<String> getTableNames()
    {
        return tables().getNames(LikePattern.any());
    }

    @Override
    public RelProtoDataType getType(final String name)
    {
        return delegate.getType(name);
    }

    @Override
    public Set<String> getTypeNames()
    {
        return delegate.getTypeNames();
    }

    @Override
    public Collection<Function> getFunctions(final String name)
    {
        return delegate.getFunctions(name);
    }

    @Override
    public Set<String> getFunctionNames()
    {
        return delegate.getFunctionNames();
    }

    @Deprecated
    @Override
    public Schema getSubSchema(final String name)
    {
        return delegate.getSubSchema(name);
    }

    @Deprecated
    @Override
    public Set<String> getSubSchemaNames()
    {
        return delegate.getSubSchemaNames();
    }

    @Override
    public Expression getExpression(final SchemaPlus parentSchema, final String name)
    {
        return delegate.getExpression(parentSchema, name);
    }

    @Override
    public boolean isMutable()
    {
        return delegate.isMutable();
    }

    @Override
    public Schema snapshot(final SchemaVersion version)
    {
        final Schema snapshot = delegate.snapshot(version);
        return snapshot == delegate ? this : new TableFilteredSchema(snapshot, filter);
    }

    /** This schema, the filtered schema or what the filtered schema unwraps to. */
    @Override
    public <C> C unwrap(final Class<C> type)
    {
        if (type.isInstance(this))
        {
            return type.cast(this);
        }
        if (type.isInstance(delegate))
        {
            return type.cast(delegate);
        }
        return delegate instanceof Wrapper ? ((Wrapper) delegate).unwrap(type) : null;
    }
}
