// Stand-in for SQL Workbench/J's workbench.db.TableIdentifier: a table, view or similar object as the driver lists it.
package workbench.db;

import java.io.Serializable;

/**
 * One row of {@link java.sql.DatabaseMetaData#getTables}: schema, name, type and comment of an object.
 */
public class TableIdentifier implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String schema;
	private final String tableName;
	private final String type;
	private final String comment;

	/**
	 * @param schema    the schema (TABLE_SCHEM), may be null
	 * @param tableName the name (TABLE_NAME)
	 * @param type      the type as the driver names it (TABLE_TYPE), e.g. "TABLE", "VIEW", "BASE TABLE"
	 * @param comment   the remarks (REMARKS), may be null
	 */
	public TableIdentifier(String schema, String tableName, String type, String comment)
	{
		this.schema = schema;
		this.tableName = tableName;
		this.type = type;
		this.comment = comment;
	}

	public String getSchema()
	{
		return schema;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getType()
	{
		return type;
	}

	public String getComment()
	{
		return comment;
	}

	/**
	 * The source of the object.
	 *
	 * <p>
	 * JDBC metadata holds no object definitions, so this stand-in only returns a one-line SQL comment
	 * naming the object and its type, never null.
	 * </p>
	 *
	 * @param con           the connection the object belongs to (not used)
	 * @param includeDrop   whether a DROP would be wanted in front (not used)
	 * @param includeGrants whether grants would be wanted after it (not used)
	 */
	public CharSequence getSource(WbConnection con, boolean includeDrop, boolean includeGrants)
	{
		String name = (schema == null || schema.isEmpty()) ? tableName : schema + "." + tableName;
		return "-- " + type + " " + name + ": definition not available from the JDBC metadata";
	}
}
