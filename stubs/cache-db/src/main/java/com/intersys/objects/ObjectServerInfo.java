/*
 * Stand-in for the Caché Java binding's com.intersys.objects.ObjectServerInfo (not InterSystems' code): what a
 * connection learned about the server.
 */
package com.intersys.objects;

/**
 * Facts about the server behind a connection, filled by the stand-in from the instance's SETTINGS (Version,
 * ObjectVersion, WebURL, Unicode, ProtocolVersion) and the connection. See standin.cache.CacheServer.
 */
public class ObjectServerInfo {

	/** The product version text ($ZVERSION), SETTINGS Version. */
	public String cacheSystemVersion;
	/** The version number, e.g. "2018.1.4.505": SETTINGS ObjectVersion, else the number (and build) in Version. */
	public String cacheObjectVersion;
	public int protocolServerVersion;
	public int protocolClientVersion;
	/** The server process id of the connection. */
	public int processNumber;
	public boolean isUnicode;
	public boolean clientVersionSupported;
	/** The connection URL. */
	public String connectionInfo;
	/** The instance's web server (SETTINGS WebURL), null if none is set. */
	public String webURL;
	/** The namespace of the connection. */
	public String namespace;
}
