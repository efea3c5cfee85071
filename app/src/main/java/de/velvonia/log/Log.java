package de.velvonia.log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import workbench.log.CallerInfo;
import workbench.log.LogLevel;
import workbench.log.LogMgr;

/**
 * Named, leveled log channel used throughout the application.
 *
 * <p>
 * Messages use <code>{}</code>-style placeholders, and the formatting only
 * happens once the per-message level gate in {@link #levelEnabled(LogLevel)}
 * passes:
 * </p>
 *
 * <pre>
 * LOG.debug("loaded {} rows", count);                 // message only
 * LOG.error("export failed for {}", table, exception); // trailing Throwable is printed with a stack trace
 * </pre>
 *
 * <p>
 * If the final argument of a var-args log call is a {@link Throwable} and
 * no explicit {@link Throwable} overload was used, it is treated as the error to
 * print.
 * </p>
 *
 * <p>
 * {@link #bootstrap(String[], String)},
 * {@link #reconfigure(java.util.Properties, boolean)} and
 * {@link #reapplyAfterWorkbenchInit()} adjust the settings at runtime.
 * </p>
 *
 * <p>
 * Every message is credential-scrubbed by {@link Redact} before it is handed to
 * the workbench LogMgr; the in-memory {@link RecentLogBuffer} is registered as a
 * log listener.
 * </p>
 */
public final class Log
{
	/** Shared message format passed to the workbench LogMgr. */
	static final String MESSAGE_FORMAT = "{timestamp} {type} {source} {message} {error}";

	/** Default level when {@code sqldl.log.level} is not set. */
	static final String DEFAULT_LEVEL = "INFO";

	/** Default rotation target size. */
	static final int DEFAULT_MAX_SIZE = 5 * 1024 * 1024;

	/** Default number of rotated files. */
	static final int DEFAULT_BACKUPS = 5;

	/** System property selecting the active level. */
	public static final String PROP_LEVEL = "sqldl.log.level";

	/** System property selecting the log file location. */
	public static final String PROP_FILE = "sqldl.log.file";

	/** Configuration key: level. */
	public static final String KEY_LEVEL = "log.level";

	/** Configuration key: log file path. */
	public static final String KEY_FILE = "log.file";

	/** Configuration key: rotation size in bytes. */
	public static final String KEY_MAXSIZE = "log.maxsize";

	/** Configuration key: number of rotated files. */
	public static final String KEY_BACKUPS = "log.backups";

	/** Configuration key: mirror logging to System.err. */
	public static final String KEY_CONSOLE = "log.console";

	/** Configuration key: enable SQL statement logging. */
	public static final String KEY_SQL = "log.sql";

	/** Configuration key: enable credential redaction of log output (default true). */
	public static final String KEY_REDACT = "log.redact";

	/** In-memory copy of recent records (always active). */
	private static final RecentLogBuffer RECENT = new RecentLogBuffer();

	/** Self-referential channel used by the log core itself. */
	private static final Log LOG = new Log(Log.class.getName());

	/** Set after the first {@link #bootstrap(String[], String)} call. */
	private static final AtomicBoolean BOOTSTRAPPED = new AtomicBoolean(false);

	/** Set after the first {@link #shutdown()} call. */
	private static final AtomicBoolean SHUT_DOWN = new AtomicBoolean(false);

	/** Count failures of the logging subsystem itself (never surfaced to callers). */
	private static final AtomicInteger INTERNAL_FAILURES = new AtomicInteger(0);

	/** First internal failure. */
	private static volatile Throwable _firstInternalFailure;

	/** Currently configured level name. */
	private static volatile String _level = DEFAULT_LEVEL;

	/** Currently configured rotation settings. */
	private static volatile int _maxSize = DEFAULT_MAX_SIZE;
	private static volatile int _backups = DEFAULT_BACKUPS;

	/** Whether console (System.err) logging is enabled. */
	private static volatile boolean _console;

	/** Whether SQL statement logging is enabled. */
	private static volatile boolean _sqlLogging;

	/** The file currently being logged to (null if file logging could not be initialized). */
	private static volatile File _logFile;

	/**
	 * The name is fixed per channel. The caller info is built once and passed to every LogMgr call
	 * from this channel.
	 */
	private final String _name;
	private final CallerInfo _caller;

	private Log(String name)
	{
		_name = name;
		_caller = new LogCallerInfo(name);
	}

	/**
	 * Get the log channel for a class.
	 *
	 * @param clazz the class the channel is for (may be null)
	 * @return the log channel; never null
	 */
	public static Log get(Class<?> clazz)
	{
		// Each call creates a new channel. A null class becomes the name "?".
		return new Log((clazz == null) ? "?" : clazz.getName());
	}

	/**
	 * Get the log channel with a given name.
	 *
	 * @param name the channel name (may be null)
	 * @return the log channel; never null
	 */
	public static Log get(String name)
	{
		// Null or empty names become "?", so the channel name is never empty.
		return new Log((name == null || name.isEmpty()) ? "?" : name);
	}

	/**
	 * @return the channel name
	 */
	public final String name()
	{
		return _name;
	}

	// ---------------------------------------------------------------- trace

	public final void trace(String msg, Object... args)
	{
		log(LogLevel.trace, msg, null, args);
	}

	public final void trace(String msg, Throwable t)
	{
		log(LogLevel.trace, msg, t, null);
	}

	// ---------------------------------------------------------------- debug

	public final void debug(String msg, Object... args)
	{
		log(LogLevel.debug, msg, null, args);
	}

	public final void debug(String msg, Throwable t)
	{
		log(LogLevel.debug, msg, t, null);
	}

	// ----------------------------------------------------------------- info

	public final void info(String msg, Object... args)
	{
		log(LogLevel.info, msg, null, args);
	}

	public final void info(String msg, Throwable t)
	{
		log(LogLevel.info, msg, t, null);
	}

	// ----------------------------------------------------------------- warn

	public final void warn(String msg, Object... args)
	{
		log(LogLevel.warning, msg, null, args);
	}

	public final void warn(String msg, Throwable t)
	{
		log(LogLevel.warning, msg, t, null);
	}

	// ---------------------------------------------------------------- error

	public final void error(String msg, Object... args)
	{
		log(LogLevel.error, msg, null, args);
	}

	public final void error(String msg, Throwable t)
	{
		log(LogLevel.error, msg, t, null);
	}

	// -------------------------------------------------------------- enabled

	public final boolean isTraceEnabled()
	{
		return levelEnabled(LogLevel.trace);
	}

	public final boolean isDebugEnabled()
	{
		return levelEnabled(LogLevel.debug);
	}

	public final boolean isInfoEnabled()
	{
		return levelEnabled(LogLevel.info);
	}

	// ----------------------------------------------------------------- core

	private void log(LogLevel level, String msg, Throwable t, Object[] args)
	{
		try
		{
			// The level is checked before any formatting, so disabled levels never call toString
			// on the arguments.
			if (!levelEnabled(level))
			{
				return;
			}

			// A trailing Throwable in the var-args is treated as the error to print
			Throwable error = t;
			Object[] params = args;
			// error("failed for {}", table, ex) becomes params [table] plus error ex. Without
			// dropping it, the Throwable would be appended as a surplus "[+...]" argument instead
			// of printing a stack trace.
			if (error == null && params != null && params.length > 0 && params[params.length - 1] instanceof Throwable)
			{
				error = (Throwable) params[params.length - 1];
				params = java.util.Arrays.copyOf(params, params.length - 1);
			}

			StringBuilder sb = new StringBuilder(96);
			// Line layout: thread name in brackets, optional context, a space, then the message,
			// e.g. "[main] loaded 3 rows".
			sb.append('[').append(Thread.currentThread().getName()).append(']');

			String context = LogContext.formatContext();
			if (context != null)
			{
				sb.append(context);
			}
			sb.append(' ');
			formatMessage(sb, msg, params);

			if (error != null)
			{
				sb.append(System.lineSeparator());
				appendThrowable(sb, error);
			}

			// Scrubbing runs on the fully assembled text, so stack traces and argument values pass
			// through Redact as well.
			emit(level, _caller, Redact.scrub(sb.toString()));
		}
		catch (Throwable ex)
		{
			// Any failure while logging is counted and swallowed. It never reaches the caller.
			recordInternalFailure(ex);
		}
	}

	private static boolean levelEnabled(LogLevel level)
	{
		switch (level)
		{
			// error is emitted even when LogMgr's level would filter it out here.
			case error:
				// error is always emitted
				return true;

			case warning:
				// warning is enabled when LogMgr's level ranks at or above warning in LogLevel's
				// declaration order.
				return LogLevel.getLevel(LogMgr.getLevel()).compareTo(LogLevel.warning) >= 0;

			case info:
				return LogMgr.isInfoEnabled();

			case debug:
				return LogMgr.isDebugEnabled();

			case trace:
			default:
				return LogMgr.isTraceEnabled();
		}
	}

	/**
	 * Dispatch into the Workbench LogMgr for the given level.
	 */
	private static void emit(LogLevel level, CallerInfo caller, String message)
	{
		switch (level)
		{
			case error:
				// The Throwable is passed as null because its stack trace is already in the
				// message text.
				LogMgr.logError(caller, message, null);
				return;
			case warning:
				LogMgr.logWarning(caller, message);
				return;
			case info:
				LogMgr.logInfo(caller, message);
				return;
			case debug:
				LogMgr.logDebug(caller, message);
				return;
			case trace:
			default:
				LogMgr.logTrace(caller, message);
		}
	}

	// -------------------------------------------------------------- format

	/**
	 * Substitute <code>{}</code> placeholders with the given arguments.
	 * <p>Unmatched placeholders are left literally in the output, surplus
	 * arguments are appended - formatting never throws.</p>
	 */
	static void formatMessage(StringBuilder sb, String msg, Object[] args)
	{
		String template = (msg == null) ? "null" : msg;

		if (args == null || args.length == 0)
		{
			sb.append(template);
			return;
		}

		int argIndex = 0;
		int start = 0;
		int placeholder;
		// Placeholders and arguments are paired left to right. "a {} b {}" with [1] gives "a 1 b
		// {}". With [1,2,3] it gives "a 1 b 2 [+3]".
		while (argIndex < args.length && (placeholder = template.indexOf("{}", start)) >= 0)
		{
			sb.append(template, start, placeholder);
			sb.append(safeToString(args[argIndex]));
			argIndex++;
			start = placeholder + 2;
		}
		sb.append(template, start, template.length());

		// More arguments than placeholders? Append them - nothing gets lost
		if (argIndex < args.length)
		{
			sb.append(" [+");
			for (int i = argIndex; i < args.length; i++)
			{
				if (i > argIndex)
				{
					sb.append(", ");
				}
				sb.append(safeToString(args[i]));
			}
			sb.append(']');
		}
	}

	private static String safeToString(Object o)
	{
		if (o == null)
		{
			return "null";
		}
		try
		{
			// Arrays are printed by content instead of by identity hash.
			if (o instanceof Object[])
			{
				return java.util.Arrays.deepToString((Object[]) o);
			}
			return o.toString();
		}
		catch (Throwable t)
		{
			// One argument whose toString throws becomes a marker, so the rest of the record is
			// not lost.
			return "<toString() failed: " + t.getClass().getSimpleName() + ">";
		}
	}

	/**
	 * Append the full stack trace plus a flattened SQLException chain.
	 */
	private static void appendThrowable(StringBuilder sb, Throwable t)
	{
		java.io.StringWriter sw = new java.io.StringWriter(512);
		// Closing the PrintWriter flushes the trace into sw before it is appended.
		try (PrintWriter pw = new PrintWriter(sw))
		{
			t.printStackTrace(pw);
		}
		sb.append(sw);

		if (t instanceof SQLException)
		{
			SQLException next = ((SQLException) t).getNextException();
			int count = 0;
			// At most 20 chained exceptions are printed. The cap also bounds the loop if the chain
			// cycles.
			while (next != null && count < 20)
			{
				sb.append("Next exception: ").append(next).append(System.lineSeparator());
				next = next.getNextException();
				count++;
			}
		}
	}

	// ----------------------------------------------------------- lifecycle

	/**
	 * Initialize logging: level from {@code sqldl.log.level}, the in-memory
	 * buffer, the log file (from {@code sqldl.log.file} or
	 * {@code ${user.home}/.sqldl/logs/sqldatalens.log}), the shutdown hook and
	 * the start header.
	 *
	 * <p>Idempotent: subsequent calls are ignored.</p>
	 *
	 * @param args      the raw command line arguments
	 * @param appVersion the application version
	 */
	public static void bootstrap(String[] args, String appVersion)
	{
		// The flag is set before the work. Concurrent or later calls return at once, and a failed
		// bootstrap is not retried.
		if (!BOOTSTRAPPED.compareAndSet(false, true))
		{
			return;
		}
		try
		{
			EnvironmentReport.setApplicationVersion(appVersion);
			EnvironmentReport.setArguments(args);

			// The level must be set before openLogFile, because applyTarget pushes _level into
			// LogMgr.
			_level = normalizeLevel(System.getProperty(PROP_LEVEL, DEFAULT_LEVEL));
			// The buffer is registered before the file is opened, so it receives the start header
			// even when no file can be opened.
			LogMgr.addLogListener(RECENT);

			String fileProp = System.getProperty(PROP_FILE);
			File target;
			if (fileProp != null && !fileProp.trim().isEmpty())
			{
				target = new File(expand(fileProp.trim()));
			}
			else
			{
				target = defaultLogFile();
			}

			// The file is opened before the header is written, so the header lands in it and
			// _logFile is known for the no-file warning.
			openLogFile(target);
			registerShutdownHook();
			writeStartHeader();
		}
		catch (Throwable t)
		{
			recordInternalFailure(t);
		}
	}

	/**
	 * Apply the logging settings from the given configuration properties.
	 *
	 * @param props   the configuration properties
	 * @param devMode whether development mode is active
	 */
	public static void reconfigure(Properties props, boolean devMode)
	{
		try
		{
			EnvironmentReport.setDevMode(devMode);
			if (props == null)
			{
				// With null props only dev mode is recorded. All other settings keep their current
				// values.
				return;
			}

			// Dev mode raises the default level to DEBUG. An explicit log.level still wins.
			_level = normalizeLevel(props.getProperty(KEY_LEVEL, (devMode) ? "DEBUG" : DEFAULT_LEVEL));
			_maxSize = intValue(props.getProperty(KEY_MAXSIZE), DEFAULT_MAX_SIZE);
			_backups = intValue(props.getProperty(KEY_BACKUPS), DEFAULT_BACKUPS);
			// Dev mode always turns the console mirror on, even when log.console is false.
			_console = boolValue(props.getProperty(KEY_CONSOLE), false) || devMode;
			_sqlLogging = boolValue(props.getProperty(KEY_SQL), false);
			boolean redact = boolValue(props.getProperty(KEY_REDACT), true);
			// Redaction is switched before anything below is logged, so these messages already
			// follow the new setting.
			Redact.setEnabled(redact);

			String fileProp = props.getProperty(KEY_FILE);
			File target;
			if (fileProp != null && !fileProp.trim().isEmpty())
			{
				target = new File(expand(fileProp.trim()));
			}
			else
			{
				// Keep the bootstrap file if one is already open
				target = (_logFile != null) ? _logFile : defaultLogFile();
			}

			// The file is reopened even when it is unchanged, because this pushes the new level,
			// size and backup count into LogMgr.
			openLogFile(target);
			if (!redact)
			{
				LOG.warn("Credential redaction is DISABLED ({}=false) - this log file may contain passwords and connection strings. Do not pass it on unchecked.", KEY_REDACT);
			}
			LOG.info("Logging configured: level={} file={} maxsize={} backups={} console={} sql={} redact={}",
				_level,
				_logFile,
				_maxSize,
				_backups,
				_console,
				_sqlLogging,
				redact);
		}
		catch (Throwable t)
		{
			recordInternalFailure(t);
		}
	}

	/**
	 * Re-apply the captured settings to the Workbench LogMgr after the
	 * workbench has been initialized.
	 */
	public static void reapplyAfterWorkbenchInit()
	{
		try
		{
			// Pushes the current level, format and file into LogMgr again, falling back to the
			// default file if none is open.
			File target = (_logFile != null) ? _logFile : defaultLogFile();
			openLogFile(target);
			LOG.debug("Log settings re-applied after workbench initialization (file={})", _logFile);
		}
		catch (Throwable t)
		{
			recordInternalFailure(t);
		}
	}

	/**
	 * Shut down the Workbench LogMgr.
	 * Idempotent - safe to call multiple times (e.g. explicitly on exit and again
	 * via the Log shutdown hook).
	 */
	public static void shutdown()
	{
		// Only the first call reaches LogMgr.shutdown. A call from the hook after an explicit
		// shutdown returns at once.
		if (!SHUT_DOWN.compareAndSet(false, true))
		{
			return;
		}
		try
		{
			LogMgr.shutdown();
		}
		catch (Throwable t)
		{
			recordInternalFailure(t);
		}
	}

	// ---------------------------------------------------------- accessors

	/**
	 * @return the file currently being logged to, or null if file logging could not be initialized
	 */
	public static File getLogFile()
	{
		return _logFile;
	}

	/**
	 * @return the in-memory buffer of recent records (never null)
	 */
	public static RecentLogBuffer recentActivity()
	{
		return RECENT;
	}

	/**
	 * @return the currently active level name
	 */
	public static String getLevel()
	{
		// Reads LogMgr directly, not _level.
		return LogMgr.getLevel();
	}

	/**
	 * Change the active level at runtime.
	 *
	 * @param levelName level name (case-insensitive)
	 */
	public static void setLevel(String levelName)
	{
		try
		{
			_level = normalizeLevel(levelName);
			// Only level and format change here. The output file stays as it is.
			LogMgr.setLevel(_level);
			LogMgr.setMessageFormat(MESSAGE_FORMAT);
			LOG.info("Log level changed to {}", _level);
		}
		catch (Throwable t)
		{
			recordInternalFailure(t);
		}
	}

	/**
	 * @return true if SQL statement logging is enabled
	 */
	public static boolean isSqlLoggingEnabled()
	{
		return _sqlLogging;
	}

	/**
	 * @return the number of internal logging failures
	 */
	public static int internalFailureCount()
	{
		return INTERNAL_FAILURES.get();
	}

	/**
	 * @return the first internal logging failure, or null if none occurred
	 */
	public static Throwable firstInternalFailure()
	{
		return _firstInternalFailure;
	}

	// ------------------------------------------------------------ internals

	/**
	 * The default log file location: {@code ${user.home}/.sqldl/logs/sqldatalens.log}.
	 */
	private static File defaultLogFile()
	{
		// Without user.home the log goes under the current directory.
		File base = new File(System.getProperty("user.home", "."));
		return new File(new File(new File(base, ".sqldl"), "logs"), "sqldatalens.log");
	}

	/**
	 * Expand <code>${property}</code> references with system properties.
	 * Unresolvable references stay untouched (never throws).
	 */
	static String expand(String path)
	{
		if (path == null || path.indexOf("${") < 0)
		{
			return path;
		}
		StringBuilder sb = new StringBuilder(path.length() + 32);
		int pos = 0;
		int start;
		// "${a}/b" with property a = "c" gives "c/b". Unknown names are kept as "${name}". An
		// unterminated "${" stops expansion, and the rest is copied unchanged.
		while ((start = path.indexOf("${", pos)) >= 0)
		{
			int end = path.indexOf('}', start);
			if (end < 0)
			{
				break;
			}
			sb.append(path, pos, start);
			String name = path.substring(start + 2, end);
			sb.append(System.getProperty(name, "${" + name + "}"));
			pos = end + 1;
		}
		sb.append(path, pos, path.length());
		return sb.toString();
	}

	/**
	 * Point the Workbench LogMgr at the given file (falling back to a file in the
	 * system temp directory if no log file is open afterwards) and record the
	 * result in {@link #_logFile}.
	 */
	private static void openLogFile(File target)
	{
		File file = prepareDirectory(target);
		if (file != null)
		{
			applyTarget(file);
		}

		// Fallback: a log file inside the system temp dir
		if (LogMgr.getLogfile() == null)
		{
			// Also used when the primary file was set but LogMgr still reports no open file.
			File fallback = prepareDirectory(new File(System.getProperty("java.io.tmpdir", "."), "sqldatalens.log"));
			if (fallback != null)
			{
				applyTarget(fallback);
			}
		}

		// _logFile reflects what LogMgr actually uses. It may be null if both targets failed.
		_logFile = LogMgr.getLogfile();
		// Console mirror follows the console setting
		LogMgr.logToSystemError(_console);
	}

	/**
	 * Apply level, message format and file target to the workbench LogMgr.
	 */
	private static void applyTarget(File file)
	{
		// Level and format are set before the output file.
		LogMgr.setLevel(_level);
		LogMgr.setMessageFormat(MESSAGE_FORMAT);
		LogMgr.setOutputFile(file, _maxSize, _backups);
	}

	/**
	 * Make sure the parent directory of the target exists.
	 *
	 * @return the absolute target file, or null if the directory could not be created
	 */
	private static File prepareDirectory(File target)
	{
		try
		{
			File file = target.getAbsoluteFile();
			File parent = file.getParentFile();
			// The result of mkdirs is not trusted. The directory is checked again, which also
			// accepts a directory that another process created meanwhile.
			if (parent != null && !parent.isDirectory())
			{
				parent.mkdirs();
			}
			if (parent != null && !parent.isDirectory())
			{
				return null;
			}
			return file;
		}
		catch (Throwable t)
		{
			recordInternalFailure(t);
			return null;
		}
	}

	/**
	 * Register a JVM shutdown hook that calls {@link #shutdown()}.
	 */
	private static void registerShutdownHook()
	{
		try
		{
			Thread hook = new Thread(Log::shutdown, "sdl-log-shutdown");
			hook.setDaemon(false);
			Runtime.getRuntime().addShutdownHook(hook);
		}
		catch (Throwable t)
		{
			recordInternalFailure(t);
		}
	}

	/**
	 * Write the informational start header (version, environment report).
	 */
	private static void writeStartHeader()
	{
		LOG.info("SQL Data Lens {} starting{}{}", EnvironmentReport.getApplicationVersion(), System.lineSeparator(), EnvironmentReport.describe());

		if (_logFile == null)
		{
			LOG.warn("No log file could be opened - messages are kept in memory only (the last {} lines are available in the error dialog and support bundle).", RECENT.getCapacity());
		}
	}

	/**
	 * Normalize a user supplied level name to the Workbench level token.
	 *
	 * @param name level name (case-insensitive, may be null/empty)
	 * @return the canonical level name (INFO as fallback for unknown values)
	 */
	static String normalizeLevel(String name)
	{
		if (name != null)
		{
			String trimmed = name.trim();
			for (LogLevel level : LogLevel.values())
			{
				// Accepts either the enum constant name or its toString form, and always returns
				// the toString form. Unknown input such as "verbose" becomes "INFO".
				if (level.name().equalsIgnoreCase(trimmed) || level.toString().equalsIgnoreCase(trimmed))
				{
					return level.toString();
				}
			}
		}
		return DEFAULT_LEVEL;
	}

	private static int intValue(String value, int def)
	{
		try
		{
			// Unparsable values such as "5MB" fall back to the default. Negative numbers are
			// passed through.
			return (value == null) ? def : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException nfe)
		{
			return def;
		}
	}

	private static boolean boolValue(String value, boolean def)
	{
		if (value == null || value.trim().isEmpty())
		{
			return def;
		}
		// Only "true", in any case, gives true. "yes" or "1" give false.
		return Boolean.parseBoolean(value.trim());
	}

	/**
	 * Record an internal logging failure without going through this class's own
	 * logging methods (recursion safety). Only the first failure of a run is
	 * reported to keep output bounded.
	 */
	private static void recordInternalFailure(Throwable t)
	{
		try
		{
			// Only the thread that sees 0 records and reports the failure. Later failures are only
			// counted. LogMgr is called directly, because going through log() could fail again and
			// recurse.
			if (INTERNAL_FAILURES.getAndIncrement() == 0)
			{
				_firstInternalFailure = t;
				LogMgr.logError(new LogCallerInfo(Log.class.getName()), "Logging subsystem failure - log output may be incomplete", t);
			}
		}
		catch (Throwable ignored)
		{
			// nothing more we can do here
		}
	}
}
