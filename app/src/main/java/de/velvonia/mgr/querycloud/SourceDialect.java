package de.velvonia.mgr.querycloud;

/**
 * The column mapping of one source: the product-specific mapper of the source followed by the
 * general type normalizer.
 */
public final class SourceDialect implements ColumnTypeMapper
{
    private final ColumnTypeMapper sourceMapper;

    private final ColumnTypeMapper normalizer;

    SourceDialect(final ColumnTypeMapper sourceMapper, final ColumnTypeMapper normalizer)
    {
        this.sourceMapper = sourceMapper;
        this.normalizer = normalizer;
    }

    @Override
    public ColumnInfo apply(final ColumnInfo column)
    {
        return normalizer.apply(sourceMapper.apply(column));
    }
}
