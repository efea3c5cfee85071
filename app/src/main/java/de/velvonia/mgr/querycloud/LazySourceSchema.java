package de.velvonia.mgr.querycloud;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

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
import org.apache.calcite.schema.lookup.Named;

/**
 * Schema of one query cloud source that is built on first use: registering it costs nothing, the
 * login to the source happens when Calcite first asks for its tables (or on {@link #connect()}).
 * <p>
 * The build runs at most once at a time; a failed build leaves the schema unbuilt, so the next access
 * tries again. Every {@link Schema} method passes on to the built schema, except {@link #snapshot} and
 * the listing of {@link #subSchemas}, which Calcite calls for every statement on every schema.
 * <p>
 * Implements {@link Wrapper}: the code Calcite generates for a pushed-down scan evaluates
 * {@code root.getSubSchema(alias).unwrap(JdbcSchema.class)}, and {@code SchemaPlus.unwrap} only
 * passes that on to schemas that are a Wrapper.
 */
public final class LazySourceSchema implements Schema, Wrapper
{
    private final String name;

    private final Supplier<Schema> builder;

    private final Object buildLock = new Object();

    /** Null until the build succeeded. */
    private volatile Schema schema;

    public LazySourceSchema(final String name, final Supplier<Schema> builder)
    {
        this.name = name;
        this.builder = builder;
    }

    /** The alias of the source. */
    public String getName()
    {
        return name;
    }

    /** True once the schema has been built. */
    public boolean isConnected()
    {
        return schema != null;
    }

    /**
     * Builds the schema now, unless it is built already.
     *
     * @throws RuntimeException the failure of the build, unchanged
     */
    public void connect()
    {
        delegate();
    }

    private Schema delegate()
    {
        Schema built = schema;
        if (built == null)
        {
            // Threads that meet an unbuilt schema wait for the one that builds it.
            synchronized (buildLock)
            {
                built = schema;
                if (built == null)
                {
                    built = Objects.requireNonNull(builder.get(), "schema of source " + name);
                    schema = built;
                }
            }
        }
        return built;
    }

    @Override
    public Lookup<Table> tables()
    {
        return delegate().tables();
    }

    /**
     * Listing the sub-schemas does not build the schema: Calcite lists the sub-schemas of every schema
     * for each statement it prepares (looking for lattices), and that must not log into every source.
     * Looking one up by name does build it.
     */
    @Override
    public Lookup<? extends Schema> subSchemas()
    {
        return new Lookup<Schema>()
        {
            @Override
            public Schema get(final String schemaName)
            {
                return builtSubSchemas().get(schemaName);
            }

            @Override
            public Named<Schema> getIgnoreCase(final String schemaName)
            {
                return builtSubSchemas().getIgnoreCase(schemaName);
            }

            @Override
            public Set<String> getNames(final LikePattern pattern)
            {
                return isConnected() ? builtSubSchemas().getNames(pattern) : Set.of();
            }
        };
    }

    /** Only read, so the unchecked cast is safe. */
    @SuppressWarnings("unchecked")
    private Lookup<Schema> builtSubSchemas()
    {
        return (Lookup<Schema>) delegate().subSchemas();
    }

    @Deprecated
    @Override
    public Table getTable(final String tableName)
    {
        return delegate().getTable(tableName);
    }

    @Deprecated
    @Override
    public Set<String> getTableNames()
    {
        return delegate().getTableNames();
    }

    @Override
    public RelProtoDataType getType(final String typeName)
    {
        return delegate().getType(typeName);
    }

    @Override
    public Set<String> getTypeNames()
    {
        return delegate().getTypeNames();
    }

    @Override
    public Collection<Function> getFunctions(final String functionName)
    {
        return delegate().getFunctions(functionName);
    }

    @Override
    public Set<String> getFunctionNames()
    {
        return delegate().getFunctionNames();
    }

    @Deprecated
    @Override
    public Schema getSubSchema(final String schemaName)
    {
        return delegate().getSubSchema(schemaName);
    }

    @Deprecated
    @Override
    public Set<String> getSubSchemaNames()
    {
        return delegate().getSubSchemaNames();
    }

    @Override
    public Expression getExpression(final SchemaPlus parentSchema, final String schemaName)
    {
        return delegate().getExpression(parentSchema, schemaName);
    }

    @Override
    public boolean isMutable()
    {
        return delegate().isMutable();
    }

    /**
     * Returns this schema, without building it: Calcite snapshots the whole root schema for every
     * statement it prepares, and that must not log into every source. The built schemas (JdbcSchema,
     * TableFilteredSchema) are their own snapshot.
     */
    @Override
    public Schema snapshot(final SchemaVersion version)
    {
        return this;
    }

    /** This schema, the built schema or what the built schema unwraps to; builds the schema if needed. */
    @Override
    public <C> C unwrap(final Class<C> type)
    {
        if (type.isInstance(this))
        {
            return type.cast(this);
        }
        final Schema built = delegate();
        if (type.isInstance(built))
        {
            return type.cast(built);
        }
        return built instanceof Wrapper ? ((Wrapper) built).unwrap(type) : null;
    }
}
