// Stand-in for SQL Workbench/J's workbench.resource.Settings: only the driver library folder.
package workbench.resource;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Program settings; this stand-in knows only the folder of the driver libraries.
 */
public final class Settings
{
	/** Placeholder for the library folder in a driver path, matched ignoring case. */
	public static final String LIB_DIR_KEY = "%LibDir%";

	private static final Pattern LIB_DIR_PATTERN = Pattern.compile(Pattern.quote(LIB_DIR_KEY), Pattern.CASE_INSENSITIVE);

	private static final Settings INSTANCE = new Settings();

	private Settings()
	{
	}

	public static Settings getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The folder of the driver libraries: the folder of the jar this class was loaded from (the lib
	 * folder of an installation), else the working directory.
	 */
	public File getLibDir()
	{
		CodeSource source = Settings.class.getProtectionDomain().getCodeSource();
		if (source != null && source.getLocation() != null)
		{
			try
			{
				File jar = new File(source.getLocation().toURI());
				if (jar.isFile() && jar.getParentFile() != null)
				{
					return jar.getParentFile();
				}
			}
			catch (URISyntaxException | IllegalArgumentException e)
			{
				// not a local jar: fall back to the working directory
			}
		}
		return new File(System.getProperty("user.dir"));
	}

	/**
	 * @param path a path that may contain {@value #LIB_DIR_KEY}
	 * @return the path with each {@value #LIB_DIR_KEY} replaced by the absolute path of {@link #getLibDir()}; null for null
	 */
	public String replaceLibDirKey(String path)
	{
		if (path == null)
		{
			return null;
		}
		Matcher matcher = LIB_DIR_PATTERN.matcher(path);
		return matcher.find() ? matcher.replaceAll(Matcher.quoteReplacement(getLibDir().getAbsolutePath())) : path;
	}
}
