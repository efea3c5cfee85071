// Stand-in for SQL Workbench/J's workbench.log.CallerInfo: the source of a log line, shown through toString().
package workbench.log;

/**
 * Identifies where a log message comes from.
 *
 * <p>
 * {@link LogMgr} prints {@link #toString()} as the source of each line.
 * </p>
 */
public abstract class CallerInfo
{
	/**
	 * Create a caller info.
	 */
	public CallerInfo()
	{
	}
}
