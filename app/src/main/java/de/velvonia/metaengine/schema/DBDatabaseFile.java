package de.velvonia.metaengine.schema;

/**
 * One database of the server: a row of SYS.Database_FreeSpace merged with its row of
 * Config.Databases_List. The managers fill the public fields directly; a database that only the
 * configuration list knows keeps the defaults in the free-space fields.
 */
public class DBDatabaseFile {

    // SYS.Database_FreeSpace
    public String DatabaseName;
    public String Directory;
    public String MaxSize;
    public String ExpansionSize;
    public String Status;
    public int SizeInt;
    public int AvailableNum;
    public double Free;
    public int DiskFreeSpaceNum;
    public boolean ReadOnly;

    // Config.Databases_List
    public String Server;
    public int ClusterMountMode;
    public boolean MountRequired;
    public boolean MountAtStartup;
    public String StreamLocation;
}
