package de.velvonia.mgr.querycloud;

/**
 * Adjusts the column metadata a foreign source reports before Calcite sees it.
 */
@FunctionalInterface
public interface ColumnTypeMapper
{
    /**
     * @return the column to report: {@code column} itself when nothing changes, {@code null} for
     *         {@code null}
     */
    ColumnInfo apply(ColumnInfo column);

    /** This mapper followed by {@code normalizer}. */
    default SourceDialect withNormalizer(final ColumnTypeMapper normalizer)
    {
        return new SourceDialect(this, normalizer);
    }
}
