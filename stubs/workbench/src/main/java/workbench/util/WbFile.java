// Stand-in for SQL Workbench/J's workbench.util.WbFile: a java.io.File.
package workbench.util;

import java.io.File;

/**
 * A file; adds nothing to {@link File}.
 */
public class WbFile extends File
{
	private static final long serialVersionUID = 1L;

	public WbFile(String path)
	{
		super(path);
	}

	/**
	 * @param parent the folder, see {@link File#File(File, String)}
	 * @param name   the path below it
	 */
	public WbFile(File parent, String name)
	{
		super(parent, name);
	}
}
