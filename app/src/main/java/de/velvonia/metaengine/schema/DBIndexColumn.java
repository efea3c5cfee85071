/*
 * Holds one index column as read from metadata: its name, sort order (ASC 0 or DESC 1), key
 * position and page count.
 */
package de.velvonia.metaengine.schema;

public final class DBIndexColumn extends DBObject
{	
	public static int 		ASC = 0;

	public static int 		DESC = 1;

	public String 	m_colName = "";

	public int 		_order = 0;

	public int 		_seq;

	public int 		_pages;

	public DBIndexColumn(String name, int order, int seq, int pages)
	{
		this._seq = seq;
		this.m_colName = name;
		this._order = order;
		this._pages = pages;
	}
}
