package de.velvonia.xml;

import java.io.Serializable;

/**
 * Attribute of an XmlElement.
 */
public final class XmlAttribute
	implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * The attribute's qualified name
	 */
	private final String qualifiedName;
	/**
	 * The attribute's local name
	 */
	private final String localName;
	/**
	 * The attribute's namespace
	 */
	private final String namespace;
	/**
	 * The attribute's value
	 */
	private String value;
	/**
	 * The attribute's type
	 */
	private final String type;

	/**
	 * Constructor
	 * @param p0 qualified name
	 * @param p1 local name
	 * @param p2 namespace
	 * @param p3 value
	 * @param p4 type
	 */
	public XmlAttribute(
			String p0,
			String p1,
			String p2,
			String p3,
			String p4)
	{
		this.qualifiedName = p0;
		this.localName = p1;
		this.namespace = p2;
		this.value = p3;
		this.type = p4;
	}

	/**
	 * Get the qualified name
	 * @return qualified name
	 */
	public final String getQualifiedName()
	{
		return(this.qualifiedName);
	}

	/**
	 * Get the local name
	 * @return local name
	 */
	public final String getLocalName()
	{
		return(this.localName);
	}

	/**
	 * Get the namespace
	 * @return namespace
	 */
	public final String getNamespace()
	{
		return(this.namespace);
	}

	/**
	 * Get the value
	 * @return value
	 */
	public final String getValue()
	{
		return(this.value);
	}

	/**
	 * Set the value
	 * @param p0 value
	 */
	public final void setValue(
			String p0)
	{
		this.value = p0;
	}

	/**
	 * Get the type
	 * @return type
	 */
	public final String getType()
	{
		return(this.type);
	}
}
