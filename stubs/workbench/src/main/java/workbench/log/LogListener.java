// Stand-in for SQL Workbench/J's workbench.log.LogListener: receives every formatted log line.
package workbench.log;

/**
 * Receives each line that {@link LogMgr} logs.
 */
public interface LogListener
{
	/**
	 * Called for every line that passes the level filter.
	 *
	 * @param msg the formatted line
	 */
	void messageLogged(CharSequence msg);
}
