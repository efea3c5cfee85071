package de.velvonia.metaengine.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * One table column as read by DBTable from DatabaseMetaData.getColumns. The key flags, the
 * referenced tables and the Caché details stay unset until DBTable fills them.
 */
public class DBTableColumn {

    private final String _name;
    private final String _typeName;
    private final int _dataType;
    private final int _columnSize;
    private final int _decimalDigits;
    private final int _nullable;
    private final String _columnDef;
    private final String _remarks;
    private final int _ordinalPosition;
    private final String _isAutoincrement;

    private DBTable _table;
    private boolean _primaryKeyColumn;
    private boolean _foreignKeyColumn;
    private final List<String> _fkTables = new ArrayList<>();

    private String _cacheDatatype;
    private String _hidden;
    private String _selectivity;


    /**
     * The arguments are the getColumns values of the same names: dataType is a java.sql.Types
     * code, nullable a DatabaseMetaData.columnNo/columnNullable/columnNullableUnknown value and
     * isAutoincrement "YES", "NO" or "".
     */
    public DBTableColumn(String name, String typeName, int dataType, int columnSize, int decimalDigits, int nullable,
                         String columnDef, String remarks, int ordinalPosition, String isAutoincrement) {
        _name = name;
        _typeName = typeName;
        _dataType = dataType;
        _columnSize = columnSize;
        _decimalDigits = decimalDigits;
        _nullable = nullable;
        _columnDef = columnDef;
        _remarks = remarks;
        _ordinalPosition = ordinalPosition;
        _isAutoincrement = isAutoincrement;
    }


    public String getName() {
        return _name;
    }


    public String getTypeName() {
        return _typeName;
    }


    public int getDataType() {
        return _dataType;
    }


    public int getColumnSize() {
        return _columnSize;
    }


    public int getDecimalDigits() {
        return _decimalDigits;
    }


    public int getNullable() {
        return _nullable;
    }


    public String getColumnDef() {
        return _columnDef;
    }


    public String getRemarks() {
        return _remarks;
    }


    public int getOrdinalPosition() {
        return _ordinalPosition;
    }


    public String getIsAutoincrement() {
        return _isAutoincrement;
    }


    public DBTable getTable() {
        return _table;
    }


    public void setTable(DBTable table) {
        _table = table;
    }


    public boolean isPrimaryKeyColumn() {
        return _primaryKeyColumn;
    }


    public void setPrimaryKeyColumn(boolean primaryKeyColumn) {
        _primaryKeyColumn = primaryKeyColumn;
    }


    public boolean isForeignKeyColumn() {
        return _foreignKeyColumn;
    }


    public void setForeignKeyColumn(boolean foreignKeyColumn) {
        _foreignKeyColumn = foreignKeyColumn;
    }


    /**
     * Qualified names of the tables this column references, in the order added.
     */
    public List<String> getFkTables() {
        return _fkTables;
    }


    public void addFkTable(String qualifiedFkTable) {
        _fkTables.add(qualifiedFkTable);
    }


    /**
     * Stores the DATATYPE, HIDDEN and SELECTIVITY strings of the Caché column details as given.
     */
    public void setCacheDetailData(String datatype, String hidden, String selectivity) {
        _cacheDatatype = datatype;
        _hidden = hidden;
        _selectivity = selectivity;
    }


    public String getCacheDatatype() {
        return _cacheDatatype;
    }


    public String getHidden() {
        return _hidden;
    }


    public String getSelectivity() {
        return _selectivity;
    }
}
