/*
 * Models one table, view or table link and fills in its metadata in stages. getTablesAndViews
 * builds a light instance for each object the workbench metadata lists, and getDBTable builds a
 * single one, loading details at once if asked. fillJDBCDetailData then reads constraints, indexes
 * and columns through JDBC metadata in that order, because the primary and foreign key flags on
 * columns come from the constraint list. Setters and add methods attach further server facts such
 * as class name, extent statistics, storage locations and size totals. loadColumnDetails adds
 * detail from a separate query result to columns that are already loaded.
 */
package de.velvonia.metaengine.schema;

import de.velvonia.log.Log;
import de.velvonia.mgr.IConnectionDetail;
import de.melbedor.cachemonitor.config.Server;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import workbench.db.DbMetadata;
import workbench.db.TableIdentifier;

public class DBTable extends DBObject {

    private static final Log LOG = Log.get(DBTable.class);

    /**
     * Extra row-count markers that sit next to the default of -1 held in _rowcount; being
     * negative, they cannot clash with a counted row total, which setRowcount stores unchanged.
     */
    public static final int ROWCOUNT_START_COUNTING = -2;
    public static final int ROWCOUNT_ERROR = -3;

    /**
     * Stays null until loadColumnInfo runs, so getColumns returns null for a table built without
     * details; getColumn guards against that case.
     */
    private List<DBTableColumn> _columnsList;
    private final String _namespace;
    private final String _schema;
    private final String _name;
    private final String _upperName;
    private String _remarks;
    private String _type_name;
    private String _sql;
    /**
     * Starts as an immutable empty list so the constraint filters work before loading;
     * loadConstraints replaces it with a mutable list only after all three key result sets have
     * been read.
     */
    private List<DBConstraint> _constraintsList = Collections.emptyList();
    /**
     * Replaced by a fresh ArrayList in the constructor and again in loadIndexInfos, so addIndex
     * never appends to the immutable initial value.
     */
    private List<DBIndex> _indexesList = Collections.emptyList();
    private boolean _columnDetailsLoaded;
    private boolean _jdbcdetaildata_loaded = false;
    private boolean _isView;
    private boolean _isTableLink;
    private boolean _external;
    private boolean _readOnly;

    /**
     * A value of -1 means no size was set; -42 (see getIdxSize) makes the getters return the sums
     * built by the add...LocationSizes methods instead.
     */
    private long _idx_size = -1;
    private long _tbl_size = -1;
    private long _extentsize;

    private long _rowcount = -1;

    /**
     * Together with the timestamp below, -1 and null mean that no statistic was gathered;
     * isExtentSizeGathered requires both to be set.
     */
    private long _extentSizeGathered = -1;
    private Timestamp _extentSizeGatheredAt = null;

    private String _classname;

    /**
     * Each location list is created on its first add, so each getter returns null and each
     * ...AsString method returns an empty string until then.
     */
    private List<String> _dataLocation;
    private List<String> _indexLocation;
    private List<String> _idLocation;
    private List<String> _streamLocation;

    /**
     * Running totals fed by the add...LocationSizes methods; only setIdxSize and
     * setDataSizeAllocated reset anything, and they zero just the two allocated totals.
     */
    private double _dataSizeAllocated;
    private double _dataSizeUsed;
    private double _streamSizeAllocated;
    private double _streamSizeUsed;
    private double _indexSizeAllocated;
    private double _indexSizeUsed;
    private double _idSizeUsed;
    private double _idSizeAllocated;

    private String _storageType;

    private String _storageName;
    private String _storageParent;
    private TableIdentifier _ti;
    private Timestamp _last_compiled;

    private String _owner;
    private boolean _allowdrop;
    private String _external_type;


    /**
     * Creates a table/view object with the supplied name and details.
     * Column, index and constraint details can be loaded later via {@link #fillJDBCDetailData(IConnectionDetail)}.
     *
     * @param namespace      namespace
     * @param schema         username
     * @param name           table/view name
     * @param remarks        table remarks
     * @param tabletype_name table type
     * @param sql            source of the table link, if any
     * @param ti             table identifier
     * @param metadata       database metadata
     */
    public DBTable(final String namespace, final String schema, String name, String remarks, String tabletype_name, String sql,
                   TableIdentifier ti, DbMetadata metadata) {
        // Name, schema, upper-case name and qualified name are set up by the shorter constructor
        // before the type flags below are derived.
        this(namespace, schema, name, metadata);
        _ti = ti;
        _remarks = remarks;
        _type_name = tabletype_name;
        _sql = sql;

        // Matching ignores case; any other type, including null, leaves both flags false, and one
        // type can never set both.
        if (_type_name != null && _type_name.equalsIgnoreCase("VIEW")) {
            _isView = true;
        } else if (_type_name != null && _type_name.equalsIgnoreCase("TABLE LINK")) {
            _isTableLink = true;
        }
    }


    public DBTable(final String namespace, final String username, final String tablename, DbMetadata metadata) {
        super();

        // A mutable list is needed here because addIndex appends to it.
        _indexesList = new ArrayList<>();

        _namespace = namespace;
        _schema = username;
        _name = tablename;
        // Requires a non-null table name, since toUpperCase on null throws a NullPointerException.
        _upperName = tablename.toUpperCase();
        initQualifiedName(_schema, _name, metadata);

        _isView = false; // default
    }


    /**
     * Stores the server-side class details in one call; the values are taken as given, without
     * checks.
     */
    public void fillInterSystemsDetailData(boolean external, boolean readonly, String classname, long extentsize, Timestamp last_compiled, String owner, boolean allowDrop, String external_type) {
        _external = external;
        _readOnly = readonly;
        _classname = classname;
        _extentsize = extentsize;
        _last_compiled = last_compiled;
        _owner = owner;
        _allowdrop = allowDrop;
        _external_type = external_type;
    }


    public boolean isExternal() {
        return _external;
    }


    public void setExternal(boolean external) {
        _external = external;
    }


    public boolean isReadOnly() {
        return _readOnly;
    }


    public void setReadOnly(boolean readOnly) {
        _readOnly = readOnly;
    }


    public String getClassname() {
        return _classname;
    }


    public void setClassname(String classname) {
        _classname = classname;
    }


    public long getExtentsize() {
        return _extentsize;
    }


    public void setExtentsize(long extentsize) {
        _extentsize = extentsize;
    }


    public long getGatheredExtentSize() {
        return _extentSizeGathered;
    }


    public Timestamp getExtentSizeGatheredAt() {
        return _extentSizeGatheredAt;
    }


    /**
     * True only after setGatheredExtentStats received a non-negative extent and a non-null
     * timestamp; for example (0, ts) counts as gathered, (-1, ts) does not.
     */
    public boolean isExtentSizeGathered() {
        if (_extentSizeGathered >= 0 && _extentSizeGatheredAt != null) {
            return true;
        } else {
            return false;
        }
    }


    public void setGatheredExtentStats(long extent, Timestamp ts) {
        _extentSizeGathered = extent;
        _extentSizeGatheredAt = ts;
    }


    public long getRowcount() {
        return _rowcount;
    }


    public void setRowcount(long rowcount) {
        _rowcount = rowcount;
    }


    public boolean isView() {
        return _isView;
    }


    public boolean isTableLink() {
        return _isTableLink;
    }


    /**
     * Compares names against the primary key columns, ignoring case; returns false when no primary
     * key constraint was loaded, because getPrimaryKeyColumns then returns null.
     */
    private boolean isPrimaryKeyColumn(DBTableColumn column) {
        final List<DBConstraintColumn> primaryKeyColumns = getPrimaryKeyColumns();
        if (primaryKeyColumns != null) {
            for (final DBConstraintColumn keyColumn : primaryKeyColumns) {
                if (keyColumn._colName.equalsIgnoreCase(column.getName())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Also links the column back to this table. Needs _columnsList to exist, which loadColumnInfo
     * creates before adding.
     */
    private void addColumn(DBTableColumn column) {
        _columnsList.add(column);
        column.setTable(this);
    }


    private void addIndex(DBIndex index) {
        _indexesList.add(index);
    }


    public List<DBTableColumn> getColumns() {
        return _columnsList;
    }


    public List<DBIndex> getIndexes() {
        return _indexesList;
    }


    /**
     * Linear search by exact, case-sensitive name. The assignment inside the loop condition
     * fetches each candidate, and a mismatch resets it to null, so the loop ends with the match or
     * null.
     */
    public DBIndex getIndex(String indexname) {
        DBIndex index = null;
        int i = 0;
        while (i < _indexesList.size() && !(index = _indexesList.get(i))._indexName.equals(indexname)) {
            index = null;
            i++;
        }
        return index;
    }


    // constraint types: 0 = primary key, 1 = foreign key, 2 = unique, 3 = check
    public DBConstraint getPrimaryKeyConstraint() {
        // Returns the first type-0 constraint only; null when none was loaded or loading failed.
        for (final DBConstraint constraint : _constraintsList) {
            if (constraint.getType() == 0) {
                return constraint;
            }
        }
        return null;
    }


    /**
     * Builds a new list on each call, empty if nothing matches, so callers can change it without
     * touching _constraintsList.
     */
    public List<DBConstraint> getUniqueConstraints() {
        final List<DBConstraint> list = new ArrayList<>();
        for (final DBConstraint constraint : _constraintsList) {
            if (constraint.getType() == 2) {
                list.add(constraint);
            }
        }
        return list;
    }


    public List<DBConstraint> getForeignKeyConstraints() {
        final List<DBConstraint> list = new ArrayList<>();
        for (final DBConstraint constraint : _constraintsList) {
            if (constraint.getType() == 1) {
                list.add(constraint);
            }
        }
        return list;
    }


    public List<DBConstraint> getCheckConstraints() {
        final List<DBConstraint> list = new ArrayList<>();
        for (final DBConstraint constraint : _constraintsList) {
            if (constraint.getType() == 3) {
                list.add(constraint);
            }
        }
        return list;
    }


    /**
     * Returns the primary key constraint's own column list, or null when there is none, so callers
     * must check for null.
     */
    public List<DBConstraintColumn> getPrimaryKeyColumns() {
        for (final DBConstraint constraint : _constraintsList) {
            if (constraint.getType() == 0) {
                return constraint.getColumns();
            }
        }
        return null;
    }


    /**
     * A null schema or the placeholder "<Default>" in any case becomes "SQLUser" before the table
     * is built. The metadata argument is null here, and details is used only when fillAllDetails
     * is true.
     */
    public static DBTable getDBTable(IConnectionDetail details, String namespace, String schema, String name, boolean fillAllDetails) {
        if (schema == null || schema.equalsIgnoreCase("<Default>")) {
            schema = "SQLUser";
        }
        DBTable table = new DBTable(namespace, schema, name, null);
        if (fillAllDetails) {
            table.fillJDBCDetailData(details);
        }
        return table;
    }


    public boolean isColumnsDetailDataLoaded() {
        return _columnDetailsLoaded;
    }


    /**
     * Becomes false after the first fillJDBCDetailData call, even when every load step failed.
     */
    public boolean isJDBCDetailDataNotLoaded() {
        if (!_jdbcdetaildata_loaded) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Load various details about table columns (direct JDBC access to underlying database). Indexes, contraints etc.
     */
    public void fillJDBCDetailData(IConnectionDetail details) {
        final DatabaseMetaData jdbcMetaData = details.getWbConnection().getMetadata().getJdbcMetaData();
        final String quote = details.getWbConnection().getMetadata().getIdentifierQuoteCharacter();

        // Constraints load first because loadColumnInfo marks key columns from _constraintsList.
        // Each step has its own try, so one failing query does not stop the others, and failures
        // are only logged.
        try {
            loadConstraints(jdbcMetaData, quote);
        } catch (SQLException e) {
            LOG.warn("Could not load constraints for table {}", _name, e);
        }

        try {
            loadIndexInfos(jdbcMetaData);
        } catch (SQLException e) {
            LOG.warn("Could not load index info for table {}", _name, e);
        }

        try {
            loadColumnInfo(jdbcMetaData);
        } catch (SQLException e) {
            LOG.warn("Could not load column info for table {}", _name, e);
        }
        // Set whichever steps failed, so the flag records that a load was attempted, not that it
        // succeeded.
        _jdbcdetaildata_loaded = true;
    }


    /**
     * Retrieve metadata about table indexes.
     *
     * @throws SQLException
     */
    private void loadIndexInfos(DatabaseMetaData jdbcMetaData) throws SQLException {
        // Per JDBC, unique=false asks for all indexes, not only unique ones, and approximate=true
        // allows cached statistics. Each result row describes one column of one index.
        final ResultSet idxMetaRS = jdbcMetaData.getIndexInfo(_namespace, _schema, _name, false, true);
        DBIndex index;

        // Starts from an empty list, so a repeated load replaces earlier entries instead of
        // duplicating them.
        _indexesList = new ArrayList<>();

        try {
            while (idxMetaRS.next()) {
                final String indexName = idxMetaRS.getString("INDEX_NAME");
                // Rows without an index name, such as table statistic rows, describe no index
                // column and are skipped.
                if (indexName != null) {
                    final String colName = idxMetaRS.getString("COLUMN_NAME");
                    final int colOrdinalPosition = idxMetaRS.getInt("ORDINAL_POSITION");
                    String ascOrDesc = idxMetaRS.getString("ASC_OR_DESC");
                    final int pages = idxMetaRS.getInt("PAGES");

                    // All rows of one index share one DBIndex: the first row creates it, with
                    // uniqueness taken as the negation of NON_UNIQUE, and later rows only add
                    // columns in result order.
                    index = getIndex(indexName);
                    if (index == null) {
                        index = new DBIndex(_namespace, _schema, _name, indexName, true, !idxMetaRS.getBoolean("NON_UNIQUE"), false);
                        addIndex(index);
                    }

                    // A null sort direction counts as ascending; any value other than "A", for
                    // example "D", becomes 1.
                    ascOrDesc = ascOrDesc == null ? "A" : ascOrDesc;
                    // 0 = ascending, 1 = descending
                    int asc = ascOrDesc.equals("A") ? 0 : 1;
                    final DBIndexColumn c = new DBIndexColumn(colName, asc, colOrdinalPosition, pages);
                    index._columns.add(c);
                }
            }
        } finally {
            idxMetaRS.close();
        }
    }


    /**
     * Retrieve metadata about table columns.
     *
     * @throws SQLException
     */
    private void loadColumnInfo(DatabaseMetaData jdbcMetaData) throws SQLException {
        final ResultSet colMetaRS;
        // Created before the query, so a failing getColumns call leaves an empty list rather than
        // null.
        _columnsList = new ArrayList<>();

        // A null column pattern asks for all columns of the table.
        colMetaRS = jdbcMetaData.getColumns(_namespace, _schema, _name, null);

        try {
            while (colMetaRS.next()) {
                final String name = colMetaRS.getString("COLUMN_NAME");
                final String typeName = colMetaRS.getString("TYPE_NAME");
                final int type = colMetaRS.getInt("DATA_TYPE");
                final int charLength = colMetaRS.getInt("COLUMN_SIZE");
                final int scale = colMetaRS.getInt("DECIMAL_DIGITS");
                final int nullable = colMetaRS.getInt("NULLABLE");
                final String colDefault = colMetaRS.getString("COLUMN_DEF");
                final String colRemarks = colMetaRS.getString("REMARKS");
                final int ordinalPosition = colMetaRS.getInt("ORDINAL_POSITION");
                final String autoincrement = colMetaRS.getString("IS_AUTOINCREMENT");

                addColumn(new DBTableColumn(name, typeName, type, charLength, scale, nullable, colDefault, colRemarks, ordinalPosition, autoincrement));
            }
        } finally {
            colMetaRS.close();
        }

        // mark primary and foreign key columns
        for (final DBTableColumn dbTableColumn : getColumns()) {
            if (isPrimaryKeyColumn(dbTableColumn)) {
                dbTableColumn.setPrimaryKeyColumn(true);
            } else if (isForeignKeyColumn(dbTableColumn)) {
                dbTableColumn.setForeignKeyColumn(true);
                for (final DBConstraint constraint : getForeignKeyConstraints()) {
                    if (constraint.getPkColumns().containsKey(dbTableColumn.getName())) {
                        dbTableColumn.addFkTable(constraint.getFkTableQualifiedName());
                    }
                }

            }
        }
    }


    /**
     * Retrieve metadata about table primary and foreign keys.
     *
     * @throws SQLException
     */
    private void loadConstraints(DatabaseMetaData jdbcMetaData, String quote) throws SQLException {
        final ResultSet primaryKeysMetaRS;
        // Keyed by constraint name so that rows of one constraint from all three result sets merge
        // into one DBConstraint; a name seen among both exported and imported keys gives one
        // object, keeping the type and table of the set that created it first.
        final Map<String, DBConstraint> map = new HashMap<>();
        DBConstraint constraint;
        primaryKeysMetaRS = jdbcMetaData.getPrimaryKeys(_namespace, _schema, _name);

        try {
            while (primaryKeysMetaRS.next()) {
                final String constraintName = primaryKeysMetaRS.getString("PK_NAME");
                final String constraintSchema = primaryKeysMetaRS.getString("TABLE_SCHEM");
                final String constraintTable = primaryKeysMetaRS.getString("TABLE_NAME");
                final String constraintColumn = primaryKeysMetaRS.getString("COLUMN_NAME");

                if ((constraint = map.get(constraintName)) == null) {
                    // Type 0 marks the primary key; each row adds one column, so a two-column key
                    // gives one constraint with two DBConstraintColumn entries.
                    constraint = new DBConstraint(constraintName, constraintSchema, constraintTable, 0);
                    map.put(constraintName, constraint);
                }

                constraint.getColumns().add(new DBConstraintColumn(constraintSchema, constraintTable, constraintColumn));
                constraint.getPkColumns().put(constraintColumn, constraintColumn);
            }

        } finally {
            // A failure while closing is ignored so it cannot replace an exception thrown while
            // reading.
            try {
                if (primaryKeysMetaRS != null) {
                    primaryKeysMetaRS.close();
                }
            } catch (final SQLException e) {
            }
        }

        // Exported keys are foreign keys in other tables that point at this table; the constraint
        // records the referencing table's schema and name.
        final ResultSet exportedKeysMetaRS = jdbcMetaData.getExportedKeys(_namespace, _schema, _name);
        try {
            while (exportedKeysMetaRS.next()) {
                final String constraintName = exportedKeysMetaRS.getString("FK_NAME");
                final String constraintSchema = exportedKeysMetaRS.getString("FKTABLE_SCHEM");
                final String constraintTable = exportedKeysMetaRS.getString("FKTABLE_NAME");
                final String fkColumn = exportedKeysMetaRS.getString("FKCOLUMN_NAME");
                final String pkColumn = exportedKeysMetaRS.getString("PKCOLUMN_NAME");

                if ((constraint = map.get(constraintName)) == null) {
                    constraint = new DBConstraint(constraintName, constraintSchema, constraintTable, 1);
                    map.put(constraintName, constraint);
                }

                constraint.getColumns().add(new DBConstraintColumn(constraintSchema, constraintTable, fkColumn));
                constraint.getFkColumns().put(fkColumn, fkColumn);
                constraint.getPkColumns().put(pkColumn, pkColumn);
            }

        } finally {
            try {
                exportedKeysMetaRS.close();
            } catch (final SQLException e) {
            }
        }

        // Imported keys are foreign keys of this table that point at other tables; here the
        // constraint records the referenced table's schema and name instead.
        final ResultSet importedKeysMetaRS = jdbcMetaData.getImportedKeys(_namespace, _schema, _name);
        try {
            while (importedKeysMetaRS.next()) {
                final String constraintName = importedKeysMetaRS.getString("FK_NAME");
                final String remoteSchema = importedKeysMetaRS.getString("PKTABLE_SCHEM");
                final String remoteTable = importedKeysMetaRS.getString("PKTABLE_NAME");
                final String pkColumn = importedKeysMetaRS.getString("PKCOLUMN_NAME");
                final String fkColumn = importedKeysMetaRS.getString("FKCOLUMN_NAME");

                if ((constraint = map.get(constraintName)) == null) {
                    constraint = new DBConstraint(constraintName, remoteSchema, remoteTable, 1);
                    map.put(constraintName, constraint);
                }
                constraint.getColumns().add(new DBConstraintColumn(remoteSchema, remoteTable, pkColumn));
                constraint.getFkColumns().put(pkColumn, pkColumn);
                constraint.getPkColumns().put(fkColumn, fkColumn);
            }

            // Assigned only after all three result sets were read, so an exception earlier keeps
            // the previous list; the order follows HashMap iteration, not the database.
            _constraintsList = new ArrayList<>(map.values());

        } finally {
            try {
                if (importedKeysMetaRS != null) {
                    importedKeysMetaRS.close();
                }
            } catch (final SQLException e) {
            }
        }

    }


    /**
     * The remote name may be qualified: "SQLUser.Person" becomes "Person", "a.b.c" uses "b", and
     * "SQLUser." splits into one element and returns an empty list. Each constraint's fk table
     * name is compared ignoring case.
     */
    public List<DBConstraint> getConstraintsForTable(String remotetable) {
        final List<DBConstraint> list = new ArrayList<>();
        if (remotetable.contains(".")) {
            final String[] strings = remotetable.split("\\.");
            if (strings.length < 2) {
                return list;
            }
            remotetable = strings[1];
        }

        for (final DBConstraint constraint : _constraintsList) {
            if (constraint.getFkTableName().equalsIgnoreCase(remotetable)) {
                list.add(constraint);
            }
        }
        return list;
    }


    /**
     * Checks every foreign key constraint, matching the column name exactly against its pk column
     * map; the filtered constraint list is rebuilt on each call.
     */
    public boolean isForeignKeyColumn(DBTableColumn dbTableColumn) {
        for (final DBConstraint constraint : getForeignKeyConstraints()) {
            if (constraint.getPkColumns().containsKey(dbTableColumn.getName())) {
                return true;
            }
        }
        return false;
    }


    public String getSchema() {
        return _schema;
    }


    public String getName() {
        return _name;
    }


    public String getRemarks() {
        return _remarks;
    }

    /*
     * Retrieves a map containing all table and view object matching the supplied namespace string.
     */


    public static Map<String, DBTable> getTablesAndViews(Server s, IConnectionDetail details, String namespace) {
        final DbMetadata dbm = details.getWbConnection().getMetadata();
        String[] types = null;
        Map<String, DBTable> tablesAndViews;

        // A TreeMap keeps the result sorted by qualified name, and an object with the same
        // qualified name replaces an earlier one.
        tablesAndViews = new TreeMap<String, DBTable>();

        types = dbm.getTablesAndViewTypes();

        List<TableIdentifier> table_info = dbm.getObjectList(null, namespace, null, types);

        if (table_info != null) {
            for (int count = 0; count < table_info.size(); count++) {
                TableIdentifier ti = table_info.get(count);
                String schema = ti.getSchema();

                String tabletype = ti.getType();
                if (tabletype == null) {
                    tabletype = "";
                }

                // Filtering applies only for a given namespace without a leading % on a non-JDBC
                // server connection. Then, unless system objects are shown, an object is kept only
                // when its schema is null or lacks a leading % and its type does not start with
                // "SYSTEM TABLE"; for example schema "%Library" is skipped.
                if (namespace != null && !namespace.startsWith("%") && !s.isJDBCConnection()) {
                    // skip system objects unless they are to be shown
                    if (!s.isShowSystemsObjects() && !((schema == null || !schema.startsWith("%")) && !tabletype.startsWith("SYSTEM TABLE"))) {
                        continue;
                    }
                }

                final String name = ti.getTableName();


                String source = null;
                // get create source of table link (create table x for ...)
                if (tabletype.equalsIgnoreCase("TABLE LINK")) {
                    // Only table links fetch their create source, one extra call on the connection
                    // per link; other types keep a null source.
                    source = ti.getSource(details.getWbConnection(), false, false).toString();
                }

                String remarks = ti.getComment();


                // The namespace argument, not a value from the identifier, is stored as the
                // table's namespace.
                DBTable dbobj = new DBTable(namespace, schema, name,
                        remarks, tabletype, source, ti, dbm);

                tablesAndViews.put(dbobj.getQualifiedName(), dbobj);
            }
        }

        return tablesAndViews;
    }


    public void setSql(String _sql) {
        this._sql = _sql;
    }


    public String getSql() {
        return _sql;
    }


    public String getTypeName() {
        return _type_name;
    }


    /**
     * Uses the same case-insensitive matching as the full constructor.
     */
    public void setTypeName(String tabletype_name) {
        _type_name = tabletype_name;
        if (tabletype_name != null && tabletype_name.equalsIgnoreCase("VIEW")) {
            _isView = true;
        } else if (tabletype_name != null && tabletype_name.equalsIgnoreCase("TABLE LINK")) {
            _isTableLink = true;
        }
    }


    /**
     * The list is created on the first add and keeps insertion order and duplicates.
     */
    public void addDataLocation(String dataLocation) {
        if (_dataLocation == null) {
            _dataLocation = new ArrayList<>();
        }
        _dataLocation.add(dataLocation);
    }


    public List<String> getDataLocation() {
        return _dataLocation;
    }


    public void addIndexLocation(String indexLocation) {
        if (_indexLocation == null) {
            _indexLocation = new ArrayList<>();
        }
        _indexLocation.add(indexLocation);
    }


    public List<String> getIndexLocation() {
        return _indexLocation;
    }


    public void addIdLocation(String idLocation) {
        if (_idLocation == null) {
            _idLocation = new ArrayList<>();
        }
        _idLocation.add(idLocation);
    }


    public List<String> getIdLocation() {
        return _idLocation;
    }


    public void addStreamLocation(String streamLocation) {
        if (_streamLocation == null) {
            _streamLocation = new ArrayList<>();
        }
        _streamLocation.add(streamLocation);
    }


    public List<String> getStreamLocation() {
        return _streamLocation;
    }


    /**
     * Adds to the running totals; two calls with (10, 4) give allocated 20 and used 8.
     */
    public void addDataLocationSizes(double allocated, double actualused) {
        _dataSizeAllocated += allocated;
        _dataSizeUsed += actualused;
    }


    public void addStreamLocationSizes(double allocated, double actualused) {
        _streamSizeAllocated += allocated;
        _streamSizeUsed += actualused;
    }


    public void addIndexLocationSizes(double allocated, double actualused) {
        _indexSizeAllocated += allocated;
        _indexSizeUsed += actualused;
    }


    public void addIdLocationSizes(double allocated, double actualused) {
        _idSizeAllocated += allocated;
        _idSizeUsed += actualused;
    }


    public void setStorageType(String storagetype) {
        _storageType = storagetype;
    }


    public String getStorageType() {
        return _storageType;
    }


    /**
     * Joins entries with no separator, for example ["A", "B"] gives "AB"; returns "" before any
     * add.
     */
    public String getDataLocationAsString() {
        if (_dataLocation == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            _dataLocation.forEach(sb::append);
            return sb.toString();
        }
    }


    public String getIndexLocationAsString() {
        if (_indexLocation == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            _indexLocation.forEach(sb::append);
            return sb.toString();
        }
    }


    public String getStreamLocationAsString() {
        if (_streamLocation == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            _streamLocation.forEach(sb::append);
            return sb.toString();
        }
    }


    public String getIdLocationAsString() {
        if (_idLocation == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            _idLocation.forEach(sb::append);
            return sb.toString();
        }
    }


    // a size of -42 means: use the size summed up from the storage locations
    public double getIdxSize() {
        // Example: after setIdxSize(-42) and two calls of addIndexLocationSizes(10, 4), this
        // returns 20.0; before any setIdxSize call it returns the default -1.
        if (_idx_size == -42) {
            return _indexSizeAllocated;
        } else {
            return _idx_size;
        }
    }


    /**
     * Zeroes the summed index total, so it must run before the add calls whose sum is wanted under
     * -42.
     */
    public void setIdxSize(long allocated_size) {
        _idx_size = allocated_size;
        _indexSizeAllocated = 0;
    }


    /**
     * Returns a boxed value: the summed used size under -42, otherwise the fixed table size, which
     * is the same number getDataSizeAllocated then returns.
     */
    public Object getDataSizeUsed() {
        if (_tbl_size == -42) {
            return _dataSizeUsed;
        } else {
            return _tbl_size;
        }
    }


    public double getDataSizeAllocated() {
        if (_tbl_size == -42) {
            return _dataSizeAllocated;
        } else {
            return _tbl_size;
        }
    }


    /**
     * Sets the size behind both data getters and zeroes only the allocated sum; the used sum keeps
     * whatever was added before.
     */
    public void setDataSizeAllocated(long allocated_size) {
        _tbl_size = allocated_size;
        _dataSizeAllocated = 0;
    }


    /**
     * Stream and id sizes have no fixed-size setting and return the summed allocated totals,
     * boxed.
     */
    public Object getStreamSize() {
        return _streamSizeAllocated;
    }


    public Object getIdSize() {
        return _idSizeAllocated;
    }


    /**
     * Looks only at the data location list, so a table with only index, id or stream locations
     * reports false.
     */
    public boolean hasStorageDetails() {
        if (_dataLocation != null) {
            return true;
        } else {
            return false;
        }
    }


    public String getUpperName() {
        return _upperName;
    }


    /**
     * Case-insensitive lookup that returns the first match, or null when columns were never loaded
     * or no name matches.
     */
    public DBTableColumn getColumn(String columnname) {
        if (_columnsList == null) {
            return null;
        }

        for (final DBTableColumn col : _columnsList) {
            if (col.getName().equalsIgnoreCase(columnname)) {
                return col;
            }
        }

        return null;
    }


    /**
     * Fill column details with query result. The result must contain the columns FIELD_NAME, DATATYPE, HIDDEN and
     * SELECTIVITY.
     *
     * @param column_details
     *
     * @throws SQLException
     */
    public void loadColumnDetails(ResultSet column_details) throws SQLException {
        // Rows are matched to loaded columns by FIELD_NAME, ignoring case; rows without a matching
        // column are skipped, so a call before columns are loaded changes no column but still sets
        // the flag.
        while (column_details.next()) {
            DBTableColumn col = getColumn(column_details.getString("FIELD_NAME"));
            if (col != null) {
                col.setCacheDetailData(column_details.getString("DATATYPE"), column_details.getString("HIDDEN"), column_details.getString("SELECTIVITY"));
            }
        }
        // The result set is closed here, so callers must not use it afterwards.
        column_details.close();
        // Reached only when the loop completes; an SQLException while reading leaves the flag
        // false.
        _columnDetailsLoaded = true;
    }


    public String getSchemaAndName() {
        // For example schema "SQLUser" and name "Person" give "SQLUser.Person"; a null schema
        // gives just the name.
        if (_schema == null) {
            return _name;
        } else {
            return _schema + "." + _name;
        }
    }


    public void setStorageName(String storage_name) {
        _storageName = storage_name;
    }


    public String getStorageName() {
        return _storageName;
    }


    public Timestamp getLastCompiled() {
        return _last_compiled;
    }


    public String getOwner() {
        return _owner;
    }


    public boolean isAllowdrop() {
        return _allowdrop;
    }


    public String getExternalType() {
        return _external_type;
    }
}
