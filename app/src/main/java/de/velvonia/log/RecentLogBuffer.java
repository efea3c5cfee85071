package de.velvonia.log;

import workbench.log.LogListener;

/**
 * Keeps the most recent log lines in memory, as a ring buffer of fixed size.
 *
 * <p>
 * {@link Log} registers one instance as a listener of the workbench LogMgr, so
 * the lines are kept even when no log file could be opened. Thread-safe.
 * </p>
 */
public final class RecentLogBuffer implements LogListener
{
	/** Number of lines kept. */
	private static final int CAPACITY = 500;

	private final String[] _lines = new String[CAPACITY];

	/** Slot the next line goes into. */
	private int _next;

	/**
	 * Create an empty buffer.
	 */
	public RecentLogBuffer()
	{
	}

	/**
	 * @return the number of lines the buffer keeps
	 */
	public int getCapacity()
	{
		return CAPACITY;
	}

	/**
	 * Store a line, overwriting the oldest one once the buffer is full.
	 */
	@Override
	public synchronized void messageLogged(CharSequence msg)
	{
		_lines[_next] = String.valueOf(msg);
		_next = (_next + 1) % CAPACITY;
	}
}
