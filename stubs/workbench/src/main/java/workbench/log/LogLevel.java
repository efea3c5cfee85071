// Stand-in for SQL Workbench/J's workbench.log.LogLevel: the log levels, from most to least severe.
package workbench.log;

/**
 * The log levels, declared from most to least severe.
 *
 * <p>
 * The declaration order matters: a level is enabled when the configured level
 * does not come before it.
 * </p>
 */
public enum LogLevel
{
	error("ERROR"),
	warning("WARN"),
	info("INFO"),
	debug("DEBUG"),
	trace("TRACE");

	/** Text printed for the level. */
	private final String _label;

	LogLevel(String label)
	{
		_label = label;
	}

	/**
	 * Find the level for a name.
	 *
	 * @param name level name, case-insensitive; "warn" and "warning" both give {@link #warning}
	 * @return the level, {@link #error} for a blank or unknown name
	 */
	public static LogLevel getLevel(String name)
	{
		if (name == null)
		{
			return error;
		}
		String trimmed = name.trim();
		for (LogLevel level : values())
		{
			if (level.name().equalsIgnoreCase(trimmed) || level._label.equalsIgnoreCase(trimmed))
			{
				return level;
			}
		}
		return error;
	}

	/**
	 * @return the printed form: ERROR, WARN, INFO, DEBUG or TRACE
	 */
	@Override
	public String toString()
	{
		return _label;
	}
}
