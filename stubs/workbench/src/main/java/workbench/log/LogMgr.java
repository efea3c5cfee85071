// Stand-in for SQL Workbench/J's workbench.log.LogMgr: level filter, line format, listeners, rotating log file.
package workbench.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Central logger.
 *
 * <p>
 * Each line that passes the level filter is formatted with the message format,
 * handed to every {@link LogListener}, written to the log file (if one is open)
 * and, if enabled, mirrored to System.err.
 * </p>
 */
public final class LogMgr
{
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private static final List<LogListener> LISTENERS = new CopyOnWriteArrayList<>();

	private static volatile LogLevel _level = LogLevel.info;
	private static String _format = "{timestamp} {type} {source} {message} {error}";
	private static boolean _toSystemError;

	/** The open log file and its writer; both null while no file is open. */
	private static File _file;
	private static Writer _writer;
	private static int _maxSize;
	private static int _backups;

	private LogMgr()
	{
	}

	/**
	 * @return the printed form of the current level, e.g. "INFO"
	 */
	public static String getLevel()
	{
		return _level.toString();
	}

	/**
	 * @param name level name, see {@link LogLevel#getLevel(String)}
	 */
	public static void setLevel(String name)
	{
		_level = LogLevel.getLevel(name);
	}

	public static boolean isInfoEnabled()
	{
		return _level.compareTo(LogLevel.info) >= 0;
	}

	public static boolean isDebugEnabled()
	{
		return _level.compareTo(LogLevel.debug) >= 0;
	}

	public static boolean isTraceEnabled()
	{
		return _level.compareTo(LogLevel.trace) >= 0;
	}

	public static void logError(CallerInfo caller, CharSequence msg, Throwable error)
	{
		log(LogLevel.error, caller, msg, error);
	}

	public static void logWarning(CallerInfo caller, CharSequence msg)
	{
		log(LogLevel.warning, caller, msg, null);
	}

	public static void logInfo(CallerInfo caller, CharSequence msg)
	{
		log(LogLevel.info, caller, msg, null);
	}

	public static void logDebug(CallerInfo caller, CharSequence msg)
	{
		log(LogLevel.debug, caller, msg, null);
	}

	public static void logTrace(CallerInfo caller, CharSequence msg)
	{
		log(LogLevel.trace, caller, msg, null);
	}

	public static void addLogListener(LogListener listener)
	{
		LISTENERS.add(listener);
	}

	/**
	 * @param format line format with the placeholders {timestamp}, {type}, {source}, {message} and {error}
	 */
	public static synchronized void setMessageFormat(String format)
	{
		_format = format;
	}

	/**
	 * @param enabled whether every line is also printed to System.err
	 */
	public static synchronized void logToSystemError(boolean enabled)
	{
		_toSystemError = enabled;
	}

	/**
	 * Log to the given file from now on, appending to it.
	 *
	 * @param file    the log file
	 * @param maxSize size in bytes from which the file is rotated (0 or less: never)
	 * @param backups number of rotated files kept as file.1 .. file.N
	 */
	public static synchronized void setOutputFile(File file, int maxSize, int backups)
	{
		closeFile();
		_maxSize = maxSize;
		_backups = backups;
		_file = file;
		openFile();
	}

	/**
	 * @return the open log file, or null while no file is open
	 */
	public static synchronized File getLogfile()
	{
		return _file;
	}

	/**
	 * Close the log file.
	 */
	public static synchronized void shutdown()
	{
		closeFile();
	}

	private static void log(LogLevel level, CallerInfo caller, CharSequence msg, Throwable error)
	{
		// error always passes, the other levels only up to the configured one
		if (level != LogLevel.error && level.compareTo(_level) > 0)
		{
			return;
		}
		synchronized (LogMgr.class)
		{
			String line = format(level, caller, msg, error);
			for (LogListener listener : LISTENERS)
			{
				listener.messageLogged(line);
			}
			if (_writer != null)
			{
				try
				{
					_writer.write(line);
					_writer.write(System.lineSeparator());
					_writer.flush();
					if (_maxSize > 0 && _file.length() >= _maxSize)
					{
						rotate();
					}
				}
				catch (IOException e)
				{
					closeFile();
				}
			}
			if (_toSystemError)
			{
				System.err.println(line);
			}
		}
	}

	/**
	 * Fill the placeholders of the message format in one pass, so text inside the
	 * message is never taken for a placeholder.
	 */
	private static String format(LogLevel level, CallerInfo caller, CharSequence msg, Throwable error)
	{
		StringBuilder line = new StringBuilder(_format.length() + 120);
		int pos = 0;
		while (pos < _format.length())
		{
			int open = _format.indexOf('{', pos);
			int close = (open < 0) ? -1 : _format.indexOf('}', open);
			if (close < 0)
			{
				line.append(_format, pos, _format.length());
				break;
			}
			line.append(_format, pos, open);
			String value = switch (_format.substring(open + 1, close))
			{
				case "timestamp" -> LocalDateTime.now().format(TIMESTAMP);
				case "type" -> level.toString();
				case "source" -> String.valueOf(caller);
				case "message" -> String.valueOf(msg);
				case "error" -> (error == null) ? "" : System.lineSeparator() + stackTrace(error);
				default -> _format.substring(open, close + 1);
			};
			line.append(value);
			pos = close + 1;
		}
		return line.toString().stripTrailing();
	}

	private static String stackTrace(Throwable error)
	{
		StringWriter sw = new StringWriter(512);
		try (PrintWriter pw = new PrintWriter(sw))
		{
			error.printStackTrace(pw);
		}
		return sw.toString();
	}

	/**
	 * Move file to file.1, file.1 to file.2 and so on (dropping file.N) and start an empty file.
	 */
	private static void rotate() throws IOException
	{
		File file = _file;
		closeFile();
		_file = file;
		if (_backups <= 0)
		{
			Files.deleteIfExists(file.toPath());
		}
		for (int i = _backups; i >= 1; i--)
		{
			File source = (i == 1) ? file : new File(file.getPath() + "." + (i - 1));
			if (source.exists())
			{
				Files.move(source.toPath(), new File(file.getPath() + "." + i).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		openFile();
	}

	private static void openFile()
	{
		if (_file == null)
		{
			return;
		}
		try
		{
			_writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(_file, true), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			_file = null;
		}
	}

	private static void closeFile()
	{
		if (_writer != null)
		{
			try
			{
				_writer.close();
			}
			catch (IOException e)
			{
				// the file is given up either way
			}
		}
		_writer = null;
		_file = null;
	}
}
