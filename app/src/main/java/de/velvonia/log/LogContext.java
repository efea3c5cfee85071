package de.velvonia.log;

/**
 * Optional per-thread context text that {@link Log} puts after the thread name
 * of each line.
 */
final class LogContext
{
	/** Context text of the current thread, null if there is none. */
	private static final ThreadLocal<String> CONTEXT = new ThreadLocal<>();

	private LogContext()
	{
	}

	/**
	 * @return the context text of the current thread, or null if there is none
	 */
	static String formatContext()
	{
		return CONTEXT.get();
	}
}
