package de.velvonia.metaengine.schema2;

import de.velvonia.log.Log;
import de.velvonia.metaengine.plan.PlanParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The Intersystems Cache loader based on the Cache meta catalog.
 *
 * <p>It starts with the catalog read by its {@link SchemaSnapshotLoader}
 * parent and supplements it with:
 *
 * <ul>
 *   <li><b>Index types</b> from {@code %Dictionary.CompiledIndex} and data
 *       columns and map status from {@code INFORMATION_SCHEMA.INDEXES}.</li>
 *   <li><b>Table statistics</b> from {@code %ExtentMgr.TableStatsInfo},
 *       {@code FieldStatsInfo} and {@code MapStatsInfo}, column collations
 *       from {@code %ExtentMgr.StorageInfo}.</li>
 *   <li><b>SQL statements</b> from {@code INFORMATION_SCHEMA.STATEMENTS},
 *       with runtime counters and execution plans if available, otherwise
 *       without counters.</li>
 *   <li><b>Globals versus storage</b>: {@code %Dictionary.CompiledStorage}
 *       provides the data globals, {@code %SYS.GlobalQuery_Size} their
 *       sizes.</li>
 * </ul>
 *
 * <p>Every source that cannot be read is recorded as a reserved name in the
 * resulting catalog; the affected checks then report themselves as skipped.
 */
public final class CatalogMetaReader extends SchemaSnapshotLoader {

    private static final Log log = Log.get( CatalogMetaReader.class );

    /** Cached statements beyond this number are not read. */
    private static final int MAX_STATEMENTS = 20_000;
    /** Batching of the {@code IN (...)} plan queries. */
    private static final int HASHES_PER_BATCH = 200;


    /** @param includeSystemSchemas whether the system schemas are added to the scan as well */
    public CatalogMetaReader( boolean includeSystemSchemas ) {
        super( includeSystemSchemas );
    }


    /**
     * Runs the parent load first and builds a new catalog on top of it. Each source that cannot be
     * read adds its name as a reserved name rather than failing the load. The sources are
     * independent, except that the collations need the table statistics.
     */
    @Override
    public final Catalog load( Connection connection, String name, boolean interSystems,
                               BooleanSupplier cancelled, ScanProfile profile,
                               ProgressListener progress ) throws SQLException {

        // A null profile means the standard profile, which is then passed to the parent load and
        // stored in the result.
        ScanProfile usedProfile = (null == profile) ? ScanProfile.standard() : profile;

        // Schema-Meta (Tabellen, Spalten, Schluessel) ueber den Eltern-Loader
        Catalog schema = super.load( connection, name, interSystems, cancelled,
                                     usedProfile, progress );
        // Cancelled after the parent load: the plain parent catalog is returned with no enrichment
        // and no reserved names.
        if( cancelled.getAsBoolean() ) {

            return schema;
        }

        // Rohsichten fuer die Anreicherung
        Map<String, List<IndexDraft>> indexDrafts = new LinkedHashMap<>();
        Map<String, SettingDraft> indexSettings = new LinkedHashMap<>();
        Map<String, Block> tableStats = new LinkedHashMap<>();
        Map<String, String> tableClasses = new LinkedHashMap<>();
        Map<String, Map<String, String>> collations = new LinkedHashMap<>();
        Map<String, WorkloadProfileBuilder> workload = new LinkedHashMap<>();
        Mapping globals = new Mapping();

        CatalogBuilder result = Catalog.builder( name, interSystems )
                                       .setProfile( usedProfile );

        // The counts are copied because the result is a new builder, not the parent catalog.
        for( Map.Entry<String, Integer> entry : schema.getCounts().entrySet() ) {

            result.addCount( entry.getKey(), entry.getValue() );
        }

        // Index-Metadaten: CompiledIndex liefert die Indextypen und die Klassen
        // je Tabelle, INFORMATION_SCHEMA.INDEXES Datenspalten und Map-Status,
        // %ExtentMgr die Tabellenstatistik und die Collations
        if( !this.readCompiledIndexes( connection, indexDrafts, tableClasses ) ) {

            result.addReservedName( "%Dictionary.CompiledIndex" );
        }

        // Index settings are keyed as "SCHEMA.TABLE#INDEX", all upper-case, and looked up the same
        // way below.
        if( !CatalogMetaReader.readIndexInfo( connection, indexSettings ) ) {

            result.addReservedName( "INFORMATION_SCHEMA.INDEXES" );
        }

        // The collations are tried only when the statistics were read, because their rows are
        // filtered through the stats blocks. A failed statistics read therefore never reserves the
        // StorageInfo name.
        if( !CatalogMetaReader.readTableStats( connection, tableStats ) ) {

            result.addReservedName( "%ExtentMgr.TableStatsInfo" );

        } else if( !CatalogMetaReader.readStorageCollations( connection, tableStats, collations ) ) {

            result.addReservedName( "%ExtentMgr.StorageInfo" );
        }

        // Anweisungen aus dem Statement-Index: Spaltennutzung, Zaehler und Plaene
        StatsAccumulator statements = new StatsAccumulator();
        Map<String, StatementPlanBuilder> plans = new LinkedHashMap<>();
        // The workload map is filled here and keyed like classKey (SCHEMA.TABLE), not by class
        // name.
        if( !this.readStatements( connection, schema, workload, cancelled,
                                  usedProfile, statements, plans ) ) {

            result.addReservedName( "INFORMATION_SCHEMA.STATEMENTS" );
        }

        // Statement-Statistik und Plaene zum Katalog mitfuehren
        result.addStatementStats( statements.toStats() );
        for( StatementPlanBuilder planBuilder : plans.values() ) {

            result.addPlan( planBuilder.build() );
        }

        // Globale und ihre Groessen fuer den Extent-versus-Storage-Check
        if( !this.readGlobals( connection, globals ) ) {

            result.addReservedName( "%SYS.GlobalQuery_Size" );
        }

        // Tabellen anreichern: Spalten, Indizes, Statistik, Workload und Storage
        for( Table partial : schema.getTables() ) {

            TableBuilder table = Table.builder( partial.getSchema(),
                                                partial.getName() )
                                      .setView( partial.isView() );

            // The class map is keyed by upper-case SCHEMA.TABLE, and its value is the raw class
            // name, which is also stored as the table's class name.
            String classname = tableClasses.get( CatalogMetaReader.classKey( partial ) );
            table.setClassName( classname );
            // The index drafts, stats blocks, collations and global aliases are all keyed by the
            // upper-cased class name. Without a class, all of these lookups are skipped.
            String classKey = (null == classname)
                              ? null
                              : classname.toUpperCase( Locale.ROOT );

            // Spalten mit der Collation aus %ExtentMgr.StorageInfo
            Map<String, String> tableCollations = (null == classKey)
                                                  ? Map.of()
                                                  : collations.getOrDefault( classKey, Map.of() );
            for( Column column : partial.getColumns().values() ) {

                // Collation keys are upper-cased when read, so both sides are compared in upper
                // case.
                String collation = tableCollations.get( column.getName().toUpperCase( Locale.ROOT ) );
                // A column is only rebuilt when a collation was found; otherwise the parent's
                // column object is kept as is.
                table.addColumn( (null == collation)
                                 ? column
                                 : new Column( column.getName(), column.getSqlType(),
                                               column.getTypeName(), column.getSize(),
                                               column.getScale(), collation,
                                               column.getNullable() ) );
            }

            for( ForeignKey foreignKey : partial.getForeignKeys() ) {

                table.addForeignKey( foreignKey );
            }

            // Indizes: Merkmale, Indexdefinition und Statuszeile
            List<IndexDraft> drafts = (null == classKey)
                                      ? List.of()
                                      : indexDrafts.getOrDefault( classKey, List.of() );

            for( Index partialIndex : partial.getIndexes() ) {

                IndexDraft draft = CatalogMetaReader.findDraft( drafts, partialIndex.getName() );
                // This uses the table key, not the class key, because the
                // INFORMATION_SCHEMA.INDEXES rows carry schema and table names.
                SettingDraft setting = indexSettings.get( CatalogMetaReader.classKey( partial ) + "#"
                                                          + CatalogMetaReader.normalizeName( partialIndex.getName() ) );

                IndexType type = (null == draft)
                                 ? IndexType.UNKNOWN
                                 : IndexType.fromDescription( draft.table, draft.column,
                                                              draft.extent, draft.primary );

                // Datenspalten bevorzugt aus INFORMATION_SCHEMA.INDEXES,
                // sonst aus CompiledIndex.Data
                List<String> dataColumns;
                // A settings row with null DATA_FIELDS falls through to CompiledIndex, whose Data
                // column was stored in draft.type.
                if( (null != setting) && (null != setting.value) ) {

                    dataColumns = CatalogMetaReader.splitList( setting.value );

                } else {

                    dataColumns = (null == draft) ? List.of() : CatalogMetaReader.splitList( draft.type );
                }

                // With no INDEXES row the index counts as enabled, so a failed INDEXES read
                // disables nothing.
                boolean enabled = (null == setting) || setting.enabled;
                // draft.unique holds the CompiledIndex PrimaryKey flag, so a primary key from any
                // of the three sources makes the index required.
                boolean required = partialIndex.isPrimary()
                                   || ((null != setting) && setting.required)
                                   || ((null != draft) && draft.unique);

                table.addIndex( new Index( partialIndex.getName(),
                                           partialIndex.getColumns(),
                                           partialIndex.isUnique(), required,
                                           type, dataColumns, enabled,
                                           (null == draft)
                                           ? Map.of()
                                           : CatalogMetaReader.parseInfoMap( draft.description ) ) );

                // IdKey-Indizes aus CompiledIndex liefern die Primaerschluesselspalten
                if( (null != draft) && draft.primary ) {

                    for( String column : partialIndex.getColumns() ) {

                        table.addPrimaryKeyColumn( column );
                    }
                }
            }

            // Indizes aus CompiledIndex, die der Eltern-Loader nicht kennt,
            // zusaetzlich aufnehmen; IdKey- oder Extent-Indizes markieren die
            // Tabelle als partitioniert
            boolean partitioned = false;
            for( IndexDraft draft : drafts ) {

                // Any IdKey or Extent draft of the class marks the table, whether or not the
                // parent knew the index.
                if( draft.primary || draft.extent ) {

                    partitioned = true;
                }

                // A draft is added only when neither its Name nor its SqlName matches a known
                // index, ignoring case. A null or empty SqlName never matches, so such drafts are
                // tested by Name alone.
                if( (null == CatalogMetaReader.findField( partial.getIndexes(), draft.name ))
                    && (null == CatalogMetaReader.findField( partial.getIndexes(), draft.schema )) ) {

                    List<String> columns = new ArrayList<>();
                    if( (null != draft.description) && !draft.description.trim().isEmpty() ) {

                        // Each Properties token is reduced by baseName. For example,
                        // "City:Exact,Zip(5)" yields the columns City and Zip.
                        for( String token : draft.description.split( "," ) ) {

                            String column = CatalogMetaReader.baseName( token );
                            if( !column.isEmpty() ) {

                                columns.add( column );
                            }
                        }
                    }

                    // The SQL name is used when present, and the class-level Name only when
                    // SqlName is null or empty.
                    table.addIndex( new Index( (null == draft.schema) || draft.schema.isEmpty()
                                               ? draft.name : draft.schema,
                                               columns, draft.primary, draft.unique,
                                               IndexType.fromDescription( draft.table, draft.column,
                                                                         draft.extent, draft.primary ),
                                               CatalogMetaReader.splitList( draft.type ), true,
                                               CatalogMetaReader.parseInfoMap( draft.description ) ) );

                    // For indexes the parent did not know, the primary key columns come from the
                    // Properties list just parsed.
                    if( draft.primary ) {

                        for( String column : columns ) {

                            table.addPrimaryKeyColumn( column );
                        }
                    }
                }
            }

            table.setPartitioned( partitioned );

            // Ohne Primaerschluessel oder mit einspaltigem ganzzahligem
            // Primaerschluessel (INTEGER, BIGINT, SMALLINT, NUMERIC/DECIMAL
            // ohne Nachkommastellen) hat die Tabelle eine ganzzahlige Zeilen-ID
            Table draft = table.build();
            boolean integerRowId;
            if( draft.getPrimaryKey().isEmpty() ) {

                integerRowId = true;

            } else if( draft.getPrimaryKey().size() == 1 ) {

                // A single key column missing from the parent table leaves the flag false.
                Column keyColumn = partial.getColumn( draft.getPrimaryKey().iterator().next() );
                // The SQL type is compared against java.sql.Types codes. NUMERIC and DECIMAL
                // qualify only with scale 0, and a key of more than one column never does.
                integerRowId = (null != keyColumn)
                               && ( (keyColumn.getSqlType() == Types.INTEGER)
                                    || (keyColumn.getSqlType() == Types.BIGINT)
                                    || (keyColumn.getSqlType() == Types.SMALLINT)
                                    || ( ( (keyColumn.getSqlType() == Types.NUMERIC)
                                           || (keyColumn.getSqlType() == Types.DECIMAL) )
                                         && keyColumn.getScale() == 0 ) );

            } else {

                integerRowId = false;
            }
            table.setIntegerRowId( integerRowId );

            Block block = (null == classKey) ? null : tableStats.get( classKey );
            if( null != block ) {

                table.setStatistics( block.items.build() );
            }

            // Workload is keyed by SCHEMA.TABLE, as built in readStatements, not by class.
            WorkloadProfileBuilder tableWorkload = workload.get( CatalogMetaReader.classKey( partial ) );
            if( null != tableWorkload ) {

                table.setWorkload( tableWorkload.build() );
            }

            // Storage-Global der Klasse; Globale mit Subskript und geteilte
            // Globale bleiben aussen vor
            if( null != classKey ) {

                // The stored alias is the trimmed DataLocation. A location containing '(' has a
                // subscript and gets no storage.
                String rawTarget = globals.aliases.get( classKey );
                if( (null != rawTarget) && (rawTarget.indexOf( '(' ) < 0) ) {

                    String target = CatalogMetaReader.globalName( rawTarget );
                    // Globals counted for more than one class are in keys and are skipped.
                    if( !globals.keys.contains( target ) ) {

                        double[] sample = globals.samples.get( target );
                        if( null != sample ) {

                            // sample[0] is result column 2 (allocated MB) and sample[1] is result
                            // column 3 (used MB) of the size call. They are passed here in reverse
                            // order, the used size first.
                            table.setStorage( rawTarget, sample[1], sample[0] );
                        }
                    }
                }
            }
            result.addTable( table.build() );
        }

        return result.build();
    }


    /**
     * Reads all index definitions from CompiledIndex and groups them by
     * parent class, then maps every base table to its class name.
     *
     * @return {@code true} if both queries were answered
     */
    private static boolean readCompiledIndexes( Connection connection,
                                                Map<String, List<IndexDraft>> result,
                                                Map<String, String> classes ) {

        // Data, Type and TypeClass land in draft fields named type, table and column. Those names
        // do not describe the content.
        String sql = "SELECT parent, Name, Type, TypeClass, Data, PrimaryKey, IdKey, "
                     + "Extent, Properties, SqlName "
                     + "FROM %Dictionary.CompiledIndex";

        try( Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery( sql ) ) {

            while( resultSet.next() ) {

                IndexDraft draft = new IndexDraft();
                String parent = resultSet.getString( "parent" );
                draft.name = resultSet.getString( "Name" );
                draft.schema = resultSet.getString( "SqlName" );
                draft.table = resultSet.getString( "Type" );
                draft.column = resultSet.getString( "TypeClass" );
                draft.type = resultSet.getString( "Data" );
                draft.description = resultSet.getString( "Properties" );
                draft.unique = resultSet.getBoolean( "PrimaryKey" );
                draft.primary = resultSet.getBoolean( "IdKey" );
                draft.extent = resultSet.getBoolean( "Extent" );

                // Rows without a parent class cannot be grouped and are dropped after being read.
                if( null == parent ) {

                    continue;
                }

                // Drafts are grouped by upper-case parent class, matching the classKey lookup in
                // load.
                result.computeIfAbsent( parent.toUpperCase( Locale.ROOT ),
                                        ( table ) -> new ArrayList<>() ).add( draft );
            }

        } catch( SQLException ex ) {

            log.warn( "Could not read {} - index types stay unknown for this scan",
                      "%Dictionary.CompiledIndex", ex );

            return false;
        }

        // Klassenname je Basistabelle
        try( Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "SELECT TABLE_SCHEMA, TABLE_NAME, CLASSNAME "
                     + "FROM INFORMATION_SCHEMA.TABLES "
                     + "WHERE TABLE_TYPE = 'BASE TABLE'" ) ) {

            // Only base tables are mapped. A duplicate SCHEMA.TABLE keeps the last class name
            // returned.
            while( resultSet.next() ) {

                classes.put( CatalogMetaReader.qualifiedName(
                                     resultSet.getString( "TABLE_SCHEMA" ),
                                     resultSet.getString( "TABLE_NAME" ) ),
                             resultSet.getString( "CLASSNAME" ) );
            }

        } catch( SQLException ex ) {

            // Returning false here leaves the drafts already grouped, but the class map may be
            // partial.
            log.warn( "Could not map tables to classes via INFORMATION_SCHEMA.TABLES", ex );

            return false;
        }

        return true;
    }


    /**
     * Reads INFORMATION_SCHEMA.INDEXES for the data columns, the map status
     * (only {@code Selectable} counts as enabled) and the primary key flag
     * of every index.
     *
     * @param result per table and index name the data columns and status
     * @return {@code true} if the query was actually answered
     */
    private static boolean readIndexInfo( Connection connection,
                                          Map<String, SettingDraft> result ) {

        String sql = "SELECT TABLE_SCHEMA, TABLE_NAME, INDEX_NAME, DATA_FIELDS, "
                     + "MAP_STATUS, NON_UNIQUE, PRIMARY_KEY "
                     + "FROM INFORMATION_SCHEMA.INDEXES";

        try( Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery( sql ) ) {

            while( resultSet.next() ) {

                // Rows with the same table and index key share one draft, so the last row's values
                // win.
                SettingDraft draft = result.computeIfAbsent(
                        CatalogMetaReader.qualifiedName( resultSet.getString( "TABLE_SCHEMA" ),
                                                         resultSet.getString( "TABLE_NAME" ) )
                        + "#" + CatalogMetaReader.normalizeName( resultSet.getString( "INDEX_NAME" ) ),
                        ( key ) -> new SettingDraft() );

                draft.value = resultSet.getString( "DATA_FIELDS" );

                String state = resultSet.getString( "MAP_STATUS" );
                // A null status counts as enabled. The comparison ignores case and surrounding
                // blanks.
                draft.enabled = (null == state) || "Selectable".equalsIgnoreCase( state.trim() );

                draft.required = resultSet.getBoolean( "PRIMARY_KEY" );
            }

        } catch( SQLException ex ) {

            log.warn( "Could not read {} - data columns and map status stay unknown",
                      "INFORMATION_SCHEMA.INDEXES", ex );

            return false;
        }

        return true;
    }


    /**
     * Reads the cached table statistics from {@code %ExtentMgr.TableStatsInfo}
     * and adds the field statistics from {@code FieldStatsInfo} and the map
     * block counts from {@code MapStatsInfo}. Failures of the latter two are
     * only logged.
     *
     * @param result per table (class name) one stats block
     * @return {@code true} if the table statistics were read
     */
    private static boolean readTableStats( Connection connection,
                                           Map<String, Block> result ) {

        // Ordnung nach EndTime: bei mehreren Laeufen je Klasse gewinnt der letzte
        String tableSql = "SELECT t.ID AS InfoId, t.TableStats AS ClassName, "
                          + "%External(t.EndTime) AS GatheredAt, "
                          + "t.ExtentSize, t.SamplePercent, "
                          + "s.SkipAutomaticStatsCollection, s.LastNumRowsChanged "
                          + "FROM %ExtentMgr.TableStatsInfo t "
                          + "LEFT JOIN %ExtentMgr.TableStats s ON s.ID = t.TableStats "
                          + "ORDER BY t.EndTime";

        try( Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery( tableSql ) ) {

            while( resultSet.next() ) {

                // TableStats is the class name. It is upper-cased so it matches the key built from
                // CLASSNAME in load.
                String classname = CatalogMetaReader.normalizeName( resultSet.getString( "ClassName" ) );
                if( classname.isEmpty() ) {

                    continue;
                }

                Block block = new Block();
                block.label = CatalogMetaReader.normalizeName( resultSet.getString( "InfoId" ) );
                block.items.setRowCount( resultSet.getLong( "ExtentSize" ) );
                block.items.setAnalyzedAt( CatalogMetaReader.readTimestamp( resultSet, "GatheredAt" ) );
                block.items.setSampleRatio( resultSet.getDouble( "SamplePercent" ) );
                block.items.setAutoStatsSkipped( resultSet.getBoolean( "SkipAutomaticStatsCollection" ) );
                block.items.setRowsChanged( resultSet.getLong( "LastNumRowsChanged" ) );
                // Rows arrive ordered by EndTime, so a later run of the same class replaces the
                // earlier block.
                result.put( classname, block );
            }

        } catch( SQLException ex ) {

            log.warn( "Could not read {} - the statistics checks will report themselves as skipped",
                      "%ExtentMgr.TableStatsInfo", ex );

            return false;
        }

        // Pro Spalte: Selektivitaet, Ausreisserflag und dessen Selektivitaet
        // sowie die mittlere Feldgroesse
        String fieldSql = "SELECT f.TableStatsInfo AS InfoId, f.Name, f.Selectivity, "
                          + "f.HasOutlier, f.OutlierSelectivity, f.AverageFieldSize, "
                          + "t.TableStats AS ClassName, t.ExtentSize "
                          + "FROM %ExtentMgr.FieldStatsInfo f "
                          + "JOIN %ExtentMgr.TableStatsInfo t ON f.TableStatsInfo = t.ID";

        try( Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery( fieldSql ) ) {

            while( resultSet.next() ) {

                Block block = CatalogMetaReader.findTableStats( result, resultSet );
                if( null == block ) {

                    continue;
                }

                // The selectivity is turned into a ratio against this run's ExtentSize, and the
                // outlier selectivity is read as a percentage.
                block.items.addColumnStatistics( new FieldStats(
                        resultSet.getString( "Name" ),
                        CatalogMetaReader.distinctRatio( resultSet.getString( "Selectivity" ),
                                                         resultSet.getLong( "ExtentSize" ) ),
                        resultSet.getBoolean( "HasOutlier" ),
                        CatalogMetaReader.parsePercent( resultSet.getString( "OutlierSelectivity" ) ),
                        resultSet.getDouble( "AverageFieldSize" ) ) );
            }

        } catch( SQLException ex ) {

            // This failure is only logged, and the table statistics still count as read.
            log.warn( "Could not read field statistics - the index type advisor stays quiet", ex );
        }

        // Pro Map: Blockzaehler
        String mapSql = "SELECT m.TableStatsInfo AS InfoId, m.Name, m.BlockCount, "
                        + "t.TableStats AS ClassName "
                        + "FROM %ExtentMgr.MapStatsInfo m "
                        + "JOIN %ExtentMgr.TableStatsInfo t ON m.TableStatsInfo = t.ID";

        try( Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery( mapSql ) ) {

            while( resultSet.next() ) {

                Block block = CatalogMetaReader.findTableStats( result, resultSet );
                if( null != block ) {

                    block.items.addIndexSize( resultSet.getString( "Name" ),
                                              resultSet.getLong( "BlockCount" ) );
                }
            }

        } catch( SQLException ex ) {

            log.warn( "Could not read index map block counts", ex );
        }

        // The result is true even if the field or map read failed, because only TableStatsInfo
        // decides.
        return true;
    }


    /**
     * Reads the column collations from the {@code Field} rows of
     * {@code %ExtentMgr.StorageInfo}: the collation is the part of
     * {@code Info} behind the first comma. Returned per class name a
     * mapping from upper-case column name to collation.
     *
     * @return whether the collations were read
     */
    private static boolean readStorageCollations( Connection connection,
                                                  Map<String, Block> tables,
                                                  Map<String, Map<String, String>> result ) {

        String sql = "SELECT t.ID AS InfoId, t.TableStats AS ClassName, s.Name, s.Info "
                     + "FROM %ExtentMgr.StorageInfo s "
                     + "JOIN %ExtentMgr.TableStatsInfo t ON s.TableStatsInfo = t.ID "
                     + "WHERE s.Type = 'Field'";

        try( Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery( sql ) ) {

            while( resultSet.next() ) {

                // StorageInfo rows of an older stats run, or of a class without a block, are
                // skipped.
                if( null == CatalogMetaReader.findTableStats( tables, resultSet ) ) {

                    continue;
                }
                String column = resultSet.getString( "Name" );
                String definition = resultSet.getString( "Info" );
                String collation = (null == definition)
                                   ? null
                                   : CatalogMetaReader.splitCollation( definition );

                // A missing name, a missing Info value or an Info value without a comma yields no
                // collation.
                if( (null == column) || (null == collation) ) {

                    continue;
                }

                // Collations are keyed by upper-case class and upper-case column, matching the
                // lookups in load.
                result.computeIfAbsent( CatalogMetaReader.normalizeName( resultSet.getString( "ClassName" ) ),
                                        ( key ) -> new LinkedHashMap<>() )
                      .put( column.toUpperCase( Locale.ROOT ), collation );
            }

        } catch( SQLException ex ) {

            log.warn( "Could not read {} - column collations stay unknown and C-IDX-07 reports itself as skipped",
                      "%ExtentMgr.StorageInfo", ex );

            return false;
        }

        return true;
    }


    /**
     * Reads the statement index and enriches the {@link WorkloadProfileBuilder}
     * of the referenced tables. With a workload profile the runtime counters
     * and afterwards the execution plans are read; if that fails, the
     * statements are read again without counters.
     *
     * <p>The tables of a statement come from
     * {@code INFORMATION_SCHEMA.STATEMENT_RELATIONS}; only statements on
     * known tables are analyzed.
     *
     * @return {@code true} if the statements were read
     */
    private boolean readStatements( Connection connection, Catalog known,
                                    Map<String, WorkloadProfileBuilder> result,
                                    BooleanSupplier cancelled, ScanProfile profile,
                                    StatsAccumulator statements,
                                    Map<String, StatementPlanBuilder> plans ) {

        // Known tables map SCHEMA.TABLE to their column names. The analyzer later receives this as
        // the scope for each statement.
        Map<String, Set<String>> knownTables = new LinkedHashMap<>();
        for( Table table : known.getTables() ) {

            knownTables.put( CatalogMetaReader.classKey( table ),
                             new LinkedHashSet<>( table.getColumns().keySet() ) );
        }

        // Without known tables there is nothing to relate statements to. This counts as success,
        // so no reserved name is added.
        if( knownTables.isEmpty() ) {

            return true;
        }

        // Tabellen je Anweisung, beschraenkt auf die bekannten Tabellen
        Map<String, Set<String>> relations = new LinkedHashMap<>();
        try( Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "SELECT Statement, Relation "
                     + "FROM INFORMATION_SCHEMA.STATEMENT_RELATIONS" ) ) {

            while( resultSet.next() ) {

                String hash = resultSet.getString( "Statement" );
                String table = CatalogMetaReader.normalizeName( resultSet.getString( "Relation" ) );
                // Relation names are upper-cased to match the keys of knownTables. Rows with a
                // null hash or an unknown table are dropped.
                if( (null != hash) && knownTables.containsKey( table ) ) {

                    relations.computeIfAbsent( hash,
                                               ( key ) -> new LinkedHashSet<>() ).add( table );
                }
            }

        } catch( SQLException ex ) {

            log.warn( "Could not read {} - the cached plan checks report themselves as skipped",
                      "INFORMATION_SCHEMA.STATEMENTS", ex );

            return false;
        }

        // No statement touches a known table, so the STATEMENTS query is not issued at all.
        if( relations.isEmpty() ) {

            return true;
        }

        boolean analyzesRuntime = profile.allowsLevel( ProfileLevel.T1_WORKLOAD );
        // The counted read runs only when the profile allows the workload level. If it fails,
        // control falls through to the plain read below.
        if( analyzesRuntime
            && this.readStatementRows( connection, result,
                                       knownTables, relations, cancelled,
                                       "SELECT Hash, Statement, StatCount, StatTotal, "
                                       + "StatRowCount, StatStdDev, StatAverage, ClientApp, Frozen "
                                       + "FROM INFORMATION_SCHEMA.STATEMENTS",
                                       true, profile, statements, plans ) ) {

            // Ausfuehrungsplaene der gelesenen Anweisungen stapelweise nachladen
            if( !plans.isEmpty() ) {

                int read = 0;
                long start = System.currentTimeMillis();
                List<String> hashes = new ArrayList<>( plans.keySet() );
                try {
                    // Hashes go out in slices of HASHES_PER_BATCH. For example, 450 hashes give
                    // queries of 200, 200 and 50, and the last bound is capped by Math.min.
                    for( int offset = 0; offset < hashes.size(); offset += CatalogMetaReader.HASHES_PER_BATCH ) {
                        if( cancelled.getAsBoolean() ) {
                            log.info( "Reading execution plans cancelled after {} plans", read );
                            // Cancelling between batches still reports success. Plans of batches
                            // already read keep their content, and the rest keep only counters.
                            return true;
                        }
                        read += CatalogMetaReader.readPlans( connection, plans,
                                hashes.subList(offset,
                                        Math.min(hashes.size(), offset + CatalogMetaReader.HASHES_PER_BATCH)) );
                    }
                    log.info( "Read {} execution plans of {} cached statements in {} ms", read,
                            plans.size(), System.currentTimeMillis() - start );
                } catch ( SQLException e ) {
                    log.info( "Could not read execution plans from {} - the plan checks report "
                              + "themselves as skipped (Cache has neither JSONPlan nor EXPLAIN)",
                            "INFORMATION_SCHEMA.STATEMENTS", e );
                }
            }

            return true;
        }

        // Ohne Zaehler erneut lesen; bereits gesammelte Zaehler und Plaene verwerfen
        if( analyzesRuntime ) {

            log.info( "Falling back to the statement index without counters - the "
                      + "structure checks keep working, the findings just carry no weight" );

            statements.reset();
            plans.clear();
        }

        // The plain read passes counts as false, so it adds column usage only and never touches
        // plans or statistics.
        return this.readStatementRows( connection, result, knownTables, relations,
                                       cancelled,
                                       "SELECT Hash, Statement "
                                       + "FROM INFORMATION_SCHEMA.STATEMENTS",
                                       false, profile, statements, plans );
    }


    /**
     * Liest die Plaene eines Stapels von Hashes nach und uebergibt sie den
     * vorhandenen Buildern - Rueckgabe ist die Anzahl der tatsaechlich
     * beantworteten Anweisungen.
     */
    private static int readPlans( Connection connection,
                                  Map<String, StatementPlanBuilder> plans,
                                  List<String> hashes ) throws SQLException {

        StringBuilder in = new StringBuilder( "SELECT Hash, JSONPlan, Plan FROM INFORMATION_SCHEMA.STATEMENTS "
                                              + "WHERE Hash IN (" );
        for( int i = 0; i < hashes.size(); i++ ) {

            // One placeholder per hash. Three hashes give "WHERE Hash IN (?,?,?)".
            in.append( (i > 0) ? ",?" : "?" );
        }
        in.append( ')' );

        int read = 0;
        try( PreparedStatement prepared = connection.prepareStatement( in.toString() ) ) {
            for( int i = 0; i < hashes.size(); i++ ) {

                prepared.setString( i + 1, hashes.get( i ) );
            }

            try( ResultSet resultSet = prepared.executeQuery() ) {
                while( resultSet.next() ) {

                    // Rows for hashes without a builder are skipped and not counted, so the
                    // returned number is only matched plans.
                    StatementPlanBuilder builder = plans.get( resultSet.getString( "Hash" ) );
                    if( null == builder ) {
                        continue;
                    }
                    read++;
                    String planText = resultSet.getString( "Plan" );
                    // A non-blank Plan text marks the plan as forced. Both texts are handed to the
                    // parser, which may receive null for either.
                    builder.setForced( (null != planText) && !planText.isBlank() );
                    PlanParser.parsePlan( builder, resultSet.getString( "JSONPlan" ), planText );
                }
            }
        }

        return read;
    }


    /**
     * Liest die Zeilen des Statement-Index, analysiert die Spaltennutzung
     * je bezogener Tabelle und traegt sie in die Workload-Profile ein; mit
     * Zaehlern entstehen zusaetzlich die Statement-Plaene und die Statistik.
     *
     * @param sql    mit oder ohne Laufzeitzaehler
     * @param counts whether the counters were read in
     * @return {@code true} if the statements were read
     */
    private boolean readStatementRows( Connection connection,
                                       Map<String, WorkloadProfileBuilder> result,
                                       Map<String, Set<String>> knownTables,
                                       Map<String, Set<String>> relations,
                                       BooleanSupplier cancelled, String sql,
                                       boolean counts, ScanProfile profile,
                                       StatsAccumulator statements,
                                       Map<String, StatementPlanBuilder> plans ) {

        int considered = 0;
        try( Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery( sql ) ) {

            while( resultSet.next() ) {

                String hash = resultSet.getString( "Hash" );
                Set<String> tables = relations.get( hash );
                // Statements not related to a known table are skipped before counting, so they use
                // neither the limit nor the cancel check.
                if( null == tables ) {

                    continue;
                }

                // Cancellation is polled only when the count is a multiple of 256, starting with
                // the first related row. This keeps the supplier off the per-row path.
                if( (0 == (considered & 0xFF)) && cancelled.getAsBoolean() ) {

                    log.info( "Cached plan analysis cancelled after {} statements", considered );

                    break;
                }

                // The count rises before the test, so exactly MAX_STATEMENTS rows are processed
                // and the next related row stops the loop.
                if( ++considered > CatalogMetaReader.MAX_STATEMENTS ) {

                    log.info( "Stopped reading cached plans after {} statements - the workload "
                              + "checks work with what was read", CatalogMetaReader.MAX_STATEMENTS );

                    break;
                }

                String sqlText = resultSet.getString( "Statement" );

                // Spaltennutzung je bezogener Tabelle zusammenstellen
                Map<String, Set<String>> scoped = new LinkedHashMap<>();
                for( String table : tables ) {

                    // The analyzer sees only the tables of this statement, each with its known
                    // columns.
                    scoped.put( table, knownTables.get( table ) );
                }

                Map<String, TableUsage> usages = SqlColumnAnalyzer.analyze( sqlText, scoped );
                for( Map.Entry<String, TableUsage> entry : usages.entrySet() ) {

                    WorkloadProfileBuilder workload = result.computeIfAbsent(
                            entry.getKey(), ( key ) -> WorkloadProfile.builder() );

                    for( String column : entry.getValue().getEqualityColumns() ) {

                        workload.addEqualityColumn( column );
                    }

                    for( String column : entry.getValue().getRangeColumns() ) {

                        workload.addRangeColumn( column );
                    }

                    for( String column : entry.getValue().getAggregateColumns() ) {

                        workload.addAggregatedColumn( column );
                    }
                }

                // Plans and counters exist only in the counted read, because only its query
                // selects these columns.
                if( counts ) {

                    StatementPlanBuilder plan = StatementPlan.builder( hash )
                                                             .setPlanText( sqlText )
                                                             .setFrozen( (int) CatalogMetaReader.readLong( resultSet, "Frozen" ) );
                    for( String tableKey : relations.get( hash ) ) {

                        plan.addTableKey( tableKey );
                    }
                    // The plan is stored before the advisory filter. Statements from the excluded
                    // client keep a plan and their column usage, but get no counters.
                    plans.put( hash, plan );

                    // Im Advisory-Profil werden Anweisungen des Clients
                    // SQLDATALENS nur gezaehlt, nicht gewertet
                    if( profile.isAdvisoryOnly() ) {

                        String app = resultSet.getString( "ClientApp" );
                        boolean foreign = (null != app)
                                          && "SQLDATALENS".equalsIgnoreCase( app.trim() );
                        if( foreign ) {

                            // Such statements are only counted and skip the statistics below.
                            statements.unitCount++;
                            continue;
                        }
                    }

                    // -1 markiert einen leeren Zaehlerwert
                    long runs = CatalogMetaReader.readLong( resultSet, "StatCount" );
                    // getDouble returns 0 for SQL NULL here, unlike the -1 of readLong and
                    // readDouble.
                    double units = resultSet.getDouble( "StatTotal" );
                    long rows = CatalogMetaReader.readLong( resultSet, "StatRowCount" );

                    statements.add( runs, units );
                    plan.setStatistics( runs, units, rows )
                        .setTimeStdDev( CatalogMetaReader.readDouble( resultSet, "StatStdDev" ) )
                        .setAverageTime( CatalogMetaReader.readDouble( resultSet, "StatAverage" ) );

                    // Only tables that the analyzer gave a workload builder for receive the
                    // counters.
                    for( String table : relations.get( hash ) ) {

                        WorkloadProfileBuilder workload = result.get( table );
                        if( null != workload ) {

                            workload.addStatistics( runs, units, rows );
                        }
                    }
                }
            }

        } catch( SQLException ex ) {

            log.warn( "Could not read {}{} - the cached plan checks report themselves as skipped",
                      "INFORMATION_SCHEMA.STATEMENTS", (counts ? " with counters" : ""), ex );

            return false;
        }

        return true;
    }


    /** Reads a long column; -1 if the value is SQL NULL. */
    private static long readLong( ResultSet resultSet, String column ) throws SQLException {

        long value = resultSet.getLong( column );
        if( resultSet.wasNull() ) {
            // -1 stands for NULL, so a stored value of -1 cannot be told apart from a missing one.
            return -1L;
        }

        return value;
    }


    /** Reads a double column; -1 if the value is SQL NULL. */
    private static double readDouble( ResultSet resultSet, String column ) throws SQLException {

        double value = resultSet.getDouble( column );
        if( resultSet.wasNull() ) {
            return -1.0;
        }

        return value;
    }


    /**
     * Reads the data globals of all compiled storage definitions and their
     * sizes via {@code %SYS.GlobalQuery_Size('.','','*',,,2)}. Globals used
     * by more than one storage definition are marked as shared.
     *
     * @return whether the globals overview could be determined
     */
    private static boolean readGlobals( Connection connection, Mapping out ) {

        Map<String, Integer> tally = new LinkedHashMap<>();

        // Data-Global je Klasse und Anzahl der Klassen je Global
        try( Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "SELECT parent, DataLocation FROM %Dictionary.CompiledStorage" ) ) {

            while( resultSet.next() ) {

                String spec = resultSet.getString( "parent" );
                String target = resultSet.getString( "DataLocation" );

                spec = CatalogMetaReader.normalizeName( spec );
                // The class key is the normalized parent, and classes without a data location are
                // ignored.
                if( spec.isEmpty() || (null == target) || target.trim().isEmpty() ) {

                    continue;
                }

                out.aliases.put( spec, target.trim() );
                // The tally key is upper-case without '^', so "^abc" and "ABC" count as the same
                // global.
                tally.merge( CatalogMetaReader.globalName( target ), 1, Integer::sum );
            }

        } catch( SQLException ex ) {

            log.warn( "Could not read data globals from %Dictionary.CompiledStorage - the "
                      + "extent-versus-storage check reports itself as skipped", ex );

            return false;
        }

        // Globale, die mehr als eine Speicherbeschreibung tragen, sind geteilt
        for( Map.Entry<String, Integer> entry : tally.entrySet() ) {

            // A global counted for two or more classes is marked as shared and gets no storage in
            // load.
            if( entry.getValue() > 1 ) {

                out.keys.add( entry.getKey() );
            }
        }

        // Groessen aller Globale des aktuellen Namensraums
        try( Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery( "CALL %SYS.GlobalQuery_Size('.','','*',,,2)" ) ) {

            while( resultSet.next() ) {

                // The global name is normalized the same way as the tally keys, so the lookups in
                // load match.
                String key = resultSet.getString( 1 );
                if( null != key ) {

                    out.samples.put( CatalogMetaReader.globalName( key ),
                                     new double[] { resultSet.getDouble( 2 ),
                                                    resultSet.getDouble( 3 ) } );
                }
            }

        } catch( SQLException ex ) {

            log.warn( "Could not read global sizes via {} - the extent-versus-storage "
                      + "check reports itself as skipped", "%SYS.GlobalQuery_Size", ex );

            // On this failure the aliases and shared keys stay filled, but no sizes exist, so no
            // table gets storage.
            return false;
        }

        return true;
    }


    // ==== helpers ===================================================


    /**
     * Finds the stats block of a row by class name - only if the row
     * belongs to the same {@code TableStatsInfo} run that was read for it.
     */
    private static Block findTableStats( Map<String, Block> tables,
                                         ResultSet resultSet ) throws SQLException {

        Block block = tables.get( CatalogMetaReader.normalizeName( resultSet.getString( "ClassName" ) ) );

        // A row whose InfoId differs from the kept block's run is ignored. Because the latest run
        // wins in readTableStats, field, map and storage rows of older runs are dropped.
        return ((null == block)
                || !block.label.equals( CatalogMetaReader.normalizeName( resultSet.getString( "InfoId" ) ) ))
               ? null
               : block;
    }


    /**
     * Converts a selectivity to a ratio: percentages directly, absolute
     * values relative to the extent size; -1 if unknown or out of range.
     */
    private static double distinctRatio( String selectivity, long extentSize ) {

        if( null == selectivity ) {
            return -1.0;
        }
        String text = selectivity.trim();
        // A value with '%' is already a ratio. For example, "2.5%" gives 0.025 without reference
        // to the extent size.
        if( text.endsWith( "%" ) ) {
            return CatalogMetaReader.parsePercent( text );
        }

        double value = CatalogMetaReader.parsePercent( text );

        // An absolute count becomes count divided by extent. For example, 25 of 1000 gives 0.025.
        // Zero, negative, NaN, a count above the extent, or an extent of 0 gives -1.
        return (!(value <= 0.0) && (extentSize > 0L) && !(value > extentSize))
               ? value / extentSize
               : -1.0;
    }


    /**
     * Parses a number, with a trailing {@code %} as a ratio; -1 for a
     * missing, empty ({@code ""}) or unparsable value.
     */
    private static double parsePercent( String text ) {

        if(text == null) {
            return -1.0;
        }
        String normalized = text.trim();

        // A value consisting only of two double quotes counts as empty.
        if(normalized.isEmpty() || "\"\"".equals( normalized )) {
            return -1.0;
        }

        boolean percent = normalized.endsWith( "%" );
        if(percent) {
            // Blanks before the '%' are allowed. For example, "12.5 %" gives 0.125.
            normalized = normalized.substring( 0, normalized.length() - 1 ).trim();
        }

        try {
            double value = Double.parseDouble( normalized );

            return percent ? value / 100.0 : value;

        } catch ( NumberFormatException ex ) {
            return -1.0;
        }
    }


    /**
     * Returns the collation of a {@code %ExtentMgr.StorageInfo} column
     * definition: the trimmed text behind the first comma - {@code null}
     * if there is no comma.
     */
    private static String splitCollation( String definition ) {

        int comma = definition.indexOf( ',' );
        if(comma < 0) {
            return null;
        }

        // Only the first comma splits the text. For example, "A,B,C" gives "B,C".
        return definition.substring( comma + 1 ).trim();
    }


    /**
     * Splits a comma delimited list of the index data columns into single
     * names - enclosing double quotes are removed, empty entries skipped.
     */
    private static List<String> splitList( String text ) {

        if((null == text) || text.trim().isEmpty()) {
            return List.of();
        }

        List<String> result = new ArrayList<>();
        for( String entry : text.split( "," ) ) {

            String column = entry.trim();
            // Quotes are removed only when they enclose the entry. A single quote character is
            // kept as it is.
            if(column.length() >= 2 && column.charAt( 0 ) == '"'
                    && column.charAt( column.length() - 1 ) == '"') {

                column = column.substring( 1, column.length() - 1 );
            }

            if(!column.isEmpty()) {
                result.add( column );
            }
        }

        return result;
    }


    /**
     * Reads a time stamp via {@link ResultSet#getTimestamp} or, if that fails,
     * parses the text in JDBC escape format ({@code yyyy-mm-dd hh:mm:ss[.f]});
     * liefert {@code null}, wenn beides scheitert.
     */
    private static Timestamp readTimestamp( ResultSet resultSet, String column ) {

        try {
            // SQL NULL comes back as null here. The text parse is used only when getTimestamp
            // throws.
            return resultSet.getTimestamp( column );

        } catch ( SQLException ex ) {

            try {
                String text = resultSet.getString( column );
                if((null == text) || text.trim().isEmpty()) {
                    return null;
                }
                return Timestamp.valueOf( text.trim() );

            } catch ( SQLException | IllegalArgumentException parseEx ) {
                return null;
            }
        }
    }


    /** Finds the CompiledIndex row of an index by name or SQL name, ignoring case. */
    private static IndexDraft findDraft( List<IndexDraft> drafts, String name ) {

        if( null != name ) {
            for( IndexDraft draft : drafts ) {

                // The first draft matching Name or SqlName wins.
                if( name.equalsIgnoreCase( draft.name ) || name.equalsIgnoreCase( draft.schema ) ) {
                    return draft;
                }
            }
        }

        return null;
    }


    /** Finds the already read {@code Index} by name, ignoring case. */
    private static Index findField( List<Index> indexes, String name ) {

        if((null == name) || name.isEmpty()) {
            return null;
        }
        for( Index index : indexes ) {

            if(name.equalsIgnoreCase( index.getName() )) {
                return index;
            }
        }

        return null;
    }


    /**
     * Parst die Properties der compiled Indexsicht zu Zusatzmerkmalen:
     * durch Komma getrennte {@code Name: Wert}-Eintraege; Eintraege ohne
     * Doppelpunkt oder ohne Wert entfallen. Merkmalnamen werden gross
     * gespeichert.
     */
    private static Map<String, String> parseInfoMap( String description ) {

        if((null == description) || description.trim().isEmpty()) {
            return Map.of();
        }

        Map<String, String> result = new LinkedHashMap<>();
        for( String token : description.split( "," ) ) {

            // A token without a colon is dropped here, although the column list in load still
            // takes it as a column.
            int colon = token.indexOf( ':' );
            if(colon < 0) {
                continue;
            }

            // For example, "City:Exact,Zip" gives {CITY=Exact}, and a name like "Total(x):A" is
            // stored as TOTAL.
            String name = CatalogMetaReader.baseName( token.substring( 0, colon ) );
            String value = token.substring( colon + 1 ).trim();
            if((!name.isEmpty()) && (!value.isEmpty())) {
                result.put( name.toUpperCase( Locale.ROOT ), value );
            }
        }

        return result;
    }


    /** Reduces a label to the part before any {@code :} and any {@code (}. */
    private static String baseName( String label ) {

        String name = label.trim();
        int colon = name.indexOf( ':' );
        if(colon >= 0) {
            name = name.substring( 0, colon ).trim();
        }
        int paren = name.indexOf( '(' );
        // A '(' at position 0 is kept, so such a label is not reduced to empty.
        if(paren > 0) {
            name = name.substring( 0, paren ).trim();
        }

        return name;
    }


    private static String classKey( Table table ) {

        return CatalogMetaReader.qualifiedName( table.getSchema(), table.getName() );
    }

    /** Normalizes schema and name to an upper-case join key. */
    private static String qualifiedName( String schema, String name ) {

        return CatalogMetaReader.normalizeName( schema ) + "." + CatalogMetaReader.normalizeName( name );
    }

    /** Upper-cases a global reference and strips a leading {@code ^}. */
    private static String globalName( String text ) {

        // The trim comes after the upper-casing because normalizeName does not trim. For example,
        // " ^abc" gives "ABC".
        String trimmed = CatalogMetaReader.normalizeName( text ).trim();

        return trimmed.startsWith( "^" ) ? trimmed.substring( 1 ) : trimmed;
    }

    /** Normalizes identifiers without locale-dependent case folding. */
    private static String normalizeName( String text ) {

        // Null becomes the empty string, so the join keys are never null and lookups with a
        // missing name simply miss.
        return (null == text) ? "" : text.toUpperCase( Locale.ROOT );
    }
}
