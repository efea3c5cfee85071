package de.velvonia.log;

import workbench.log.CallerInfo;

/**
 * Caller info of a {@link Log} channel: the workbench LogMgr prints the channel
 * name as the source of each line.
 */
final class LogCallerInfo extends CallerInfo
{
	private final String _name;

	/**
	 * @param name the channel name
	 */
	LogCallerInfo(String name)
	{
		_name = name;
	}

	/**
	 * @return the channel name
	 */
	@Override
	public String toString()
	{
		return _name;
	}
}
