package de.velvonia.log;

/**
 * Describes the running environment for the start header of the log.
 */
final class EnvironmentReport
{
	private static volatile String _applicationVersion;
	private static volatile String[] _arguments;
	private static volatile boolean _devMode;

	private EnvironmentReport()
	{
	}

	/**
	 * @param version the application version
	 */
	static void setApplicationVersion(String version)
	{
		_applicationVersion = version;
	}

	/**
	 * @return the application version, null if none was set
	 */
	static String getApplicationVersion()
	{
		return _applicationVersion;
	}

	/**
	 * @param args the raw command line arguments (may be null)
	 */
	static void setArguments(String[] args)
	{
		_arguments = (args == null) ? null : args.clone();
	}

	/**
	 * @param devMode whether development mode is active
	 */
	static void setDevMode(boolean devMode)
	{
		_devMode = devMode;
	}

	/**
	 * @return the environment, one indented item per line: Java, OS, arguments
	 *         (credential-scrubbed), dev mode and working directory
	 */
	static String describe()
	{
		String nl = System.lineSeparator();
		String[] args = _arguments;
		String arguments = (args == null || args.length == 0) ? "(none)" : Redact.scrub(String.join(" ", args));

		StringBuilder sb = new StringBuilder(256);
		sb.append("  Java:      ").append(System.getProperty("java.version"))
			.append(" (").append(System.getProperty("java.vendor")).append(") ")
			.append(System.getProperty("java.home")).append(nl);
		sb.append("  OS:        ").append(System.getProperty("os.name"))
			.append(' ').append(System.getProperty("os.version"))
			.append(" (").append(System.getProperty("os.arch")).append(')').append(nl);
		sb.append("  Arguments: ").append(arguments).append(nl);
		sb.append("  Dev mode:  ").append(_devMode).append(nl);
		sb.append("  user.dir:  ").append(System.getProperty("user.dir"));
		return sb.toString();
	}
}
