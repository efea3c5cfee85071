// Stand-in for SQL Workbench/J's workbench.db.mssql.SqlServerClassLoader: the class loader of the SQL Server driver.
package workbench.db.mssql;

import java.net.URL;
import java.net.URLClassLoader;

import workbench.util.WbFile;

/**
 * Class loader for the Microsoft SQL Server driver files.
 */
public class SqlServerClassLoader extends URLClassLoader
{
	/**
	 * @param libFile the driver jar
	 * @param urls    the driver files
	 * @param parent  the parent class loader
	 */
	public SqlServerClassLoader(WbFile libFile, URL[] urls, ClassLoader parent)
	{
		super(urls, parent);
	}
}
