package de.velvonia.metaengine.schema;

import java.util.Date;

/**
 * One routine or class entry: a row of %Library.RoutineMgr_StudioOpenDialog. Older servers
 * deliver only the name, and the other values keep their defaults.
 */
public class DBSourceItem {

    private final String _name;
    private String _isDirectory;
    private int _type;
    private int _size;
    private int _iconType;
    private Date _lastModified;
    private String _description;

    public DBSourceItem(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public String getIsDirectory() {
        return _isDirectory;
    }

    public void setIsDirectory(String isDirectory) {
        _isDirectory = isDirectory;
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        _type = type;
    }

    public int getSize() {
        return _size;
    }

    public void setSize(int size) {
        _size = size;
    }

    public int getIconType() {
        return _iconType;
    }

    public void setIconType(int iconType) {
        _iconType = iconType;
    }

    public Date getLastModified() {
        return _lastModified;
    }

    public void setLastModified(Date lastModified) {
        _lastModified = lastModified;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }
}
