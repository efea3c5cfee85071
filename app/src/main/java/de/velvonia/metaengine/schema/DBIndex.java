/*
 * Describes one database index with its table location, flags and ordered columns, and renders it
 * as text. DBSchema.getIndexes creates one instance per table-and-index pair and appends a
 * DBIndexColumn for each metadata row, so the column list follows result-set order. The text
 * helpers nest: getTableAndIndexNameWithColumns puts schema and table before
 * getIndexNameWithColumns, which appends getColumnNames.
 */
package de.velvonia.metaengine.schema;

import java.util.ArrayList;
import java.util.List;

public final class DBIndex extends DBObject implements Comparable
{	
	public static final int 	  NONE = 0;

	public static final int 	  UNIQUE = 1;

	public static final int 	  BITMAP = 2;

	public static final int 	  FULLTEXT = 3;

	public static final int 	  GENERALIZEDKEY = 4;

	public static final int 	  CLUSTERED = 5;

	public static final int 	  NONCLUSTERED = 6;

	public String 	  _database;

	public String 	  _schema;

	public String 	  _tblname;

	public String 	  _indexName;

	public boolean 	  _bUserDefined;

	public boolean 	  _nUnique;

	public int 		  _nClustered;

	public boolean 	  _bReverseScans;

	public int 		  _nPCTFree;

	public int 		  _nMinPCTUsed;

	public boolean 	  _bBitmapped;

	public int 		  _nFillFactor;

	public boolean 	  _bPadIndex;

	public int 		  _intTrans;

	public int 		  _maxTrans;

	public int 		  _nCompression;

	public boolean 	  _bLogging;
	
	public List<DBIndexColumn> _columns = new ArrayList<>();

	/**
	 * Only location, name and the unique and bitmap flags are set here; clustering, fill factor,
	 * transaction and compression fields keep their Java defaults of 0 or false.
	 */
	public DBIndex(String db, String owner, String tbl, String name, boolean userdef, boolean unique, boolean bitmap)
	{
		this._database = db;
		this._schema = owner;
		this._tblname = tbl;
		this._indexName = name;
		this._bUserDefined = userdef;
		this._nUnique = unique;
		this._bBitmapped = bitmap;
	}

	public final String getTableAndIndexNameWithColumns()
	{
		StringBuffer buf = new StringBuffer();

		buf.append(this._schema).append(".").append(this._tblname).append(" ");

		buf.append(getIndexNameWithColumns());

		return buf.toString();
	}

	public final String getIndexNameWithColumns()
	{
		StringBuffer buf = new StringBuffer();

		buf.append(this._indexName);

		buf.append(getColumnNames());

		return buf.toString();
	}

	/**
	 * Always opens with a space and wraps the names in parentheses, comma-separated without
	 * spaces: columns ID and NAME give " (ID,NAME)", and no columns give " ()".
	 */
	public final String getColumnNames()
	{
		StringBuffer buf = new StringBuffer();

		buf.append(" (");

		int count = this._columns.size();
		DBIndexColumn tmpColumn;

		for (int i = 0; i < count; i++)
		{
			tmpColumn = this._columns.get(i);
			if (i > 0)
				buf.append(",");
			buf.append(tmpColumn.m_colName);
		}
		buf.append(")");

		return buf.toString();
	}

	/**
	 * Compares the other index's name against this one, so Arrays.sort puts indexes in descending
	 * name order; a non-DBIndex argument throws ClassCastException.
	 */
	public final int compareTo(Object object)
	{
		DBIndex other = (DBIndex)object;

		return other._indexName.compareTo(this._indexName);
	}

	/**
	 * getColumnNames already starts with a space, so index PK_A on column ID prints as "PK_A
	 * (ID)" with two spaces.
	 */
	public final String toString()
	{
		return this._indexName + " " + getColumnNames();
	}
}
