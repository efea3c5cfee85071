/*
 * Two integer download-mode constants; values() returns a clone, so callers cannot alter the
 * shared array.
 */
package de.velvonia.mgr;

public final class DownloadMode 
{
    public static final int AUTO_DOWNLOAD = 1;

    public static final int MANUAL_DOWNLOAD = 2;

    private static final int[] ALL_MODES = new int[]{
        AUTO_DOWNLOAD,
        MANUAL_DOWNLOAD
    };

    public static int[] values()
    {
        return ALL_MODES.clone();
    }
}
