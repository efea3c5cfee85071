package de.velvonia.metaengine.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DBConstraint extends DBObject {

	/**
	 * Type codes stored in _type and returned by getType.
	 */
	public static final int PRIMARY_KEY = 0;
	public static final int FOREIGN_KEY = 1;
	public static final int UNIQUE = 2;
	public static final int CHECK = 3;

	public final String getConstraintName() {
		return this._constraintName;
	}

	public final String getCheckText() {
		return this._checkText;
	}

	public final List<DBConstraintColumn> getColumns() {
		return this._columns;
	}

	public final String getRefIndex() {
		return this._refIndex;
	}

	public final DBTable getRefTable() {
		return this._refTable;
	}

	public final String getFkTableName() {
		return this._fktable_name;
	}

	public final String getFkTableQualifiedName() {
		return this._fktable_qualifiedName;
	}

	public final Map<String, String> getFkColumns() {
		return this._fkColumns;
	}

	public final Map<String, String> getPkColumns() {
		return this._pkColumns;
	}

	private int _type;
	private String _constraintName;
	/**
	 * Check text defaults to "", not null. The referenced index and table stay null until set.
	 */
	private String _checkText = "";
	private List<DBConstraintColumn> _columns = new ArrayList<>();
	private String _refIndex = null;
	private DBTable _refTable = null;
	private String _fktable_name;
	private String _fktable_qualifiedName;
	private Map<String, String> _fkColumns = new LinkedHashMap<>();
	private Map<String, String> _pkColumns = new HashMap<>();

	/**
	 * Order matters: initQualifiedName sets this object's own qualified name from schema and
	 * fkTableName, and the next line copies it as the FK table's qualified name.
	 */
	public DBConstraint(String constraintName, String schema, String fkTableName, int type) {
		this._fktable_name = fkTableName;
		initQualifiedName(schema, fkTableName, null);
		this._fktable_qualifiedName = getQualifiedName();
		this._constraintName = constraintName;
		this._type = type;
	}

	public final void addColumn(DBConstraintColumn column) {
		this._columns.add(column);
	}

	/**
	 * Matches case-insensitively against the columns added with addColumn. Returns false while
	 * there are none.
	 */
	public final boolean isPkColumn(String colName) {
		for (DBConstraintColumn col : this._columns) {
			if (col._colName.equalsIgnoreCase(colName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns "" when the given table is the FK table itself. Otherwise it builds "T ON  T.pk =
	 * F.fk", or just "T.pk = F.fk" when skipTable is set; several key columns are joined with
	 * " AND ". Example: table S.A with key ID and FK table S.B with column A_ID gives
	 * "S.A ON  S.A.ID = S.B.A_ID".
	 */
	public final String getJOIN(boolean skipTable, DBTable table) {
		if (table.getQualifiedName().equalsIgnoreCase(getFkTableQualifiedName())) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		if (!skipTable) {
			builder.append(table.getQualifiedName()).append(" ON  ");
		}
		List<String> fkNames = new ArrayList<>(this._fkColumns.keySet());
		int index = 0;
		for (DBConstraintColumn column : table.getPrimaryKeyColumns()) {
			if (index > 0) {
				builder.append(" AND ");
			}
			builder.append(table.getQualifiedName()).append(".").append(column._colName);
			builder.append(" = ");
			// FK columns keep the order they were added in (key sequence); each pairs with the key
			// column at the same position.
			builder.append(getFkTableQualifiedName()).append(".")
					.append(index < fkNames.size() ? fkNames.get(index) : "");
			index++;
		}

		return builder.toString();
	}

	public final int getType() {
		return this._type;
	}
}
