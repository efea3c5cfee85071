package de.velvonia.xml;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Tree node for a parsed document. An element with a null local name holds only text, and adjacent
 * text holders are merged when appended.
 */
public final class XmlElement
	implements XmlNode, Serializable
{
	static final long serialVersionUID = -2383376380548624920L;

	/**
	 * The parent of this element
	 */
	private XmlElement parent;
	/**
	 * The attributes of this element
	 */
	private Vector attributes = new Vector();
	/**
	 * The children of this element
	 */
	private Vector children = new Vector(8);
	/**
	 * The node's local name
	 */
	private String localName;
	/**
	 * The node's qualified name
	 */
	private String qualifiedName;
	/**
	 * The node's namespace
	 */
	private String namespace;
	/**
	 * The node's text
	 */
	private String text;
	/**
	 * The node's systemId
	 */
	private String systemId;
	/**
	 * The nodes line number in the source document
	 */
	private int lineNumber;

	/**
	 * Constructor
	 */
	public XmlElement()
	{
		// A nameless node with line number -1. appendChild treats nodes without a local name as
		// text holders.
		this(
			null,
			null,
			null,
			-1);
	}

	/**
	 * Constructor
	 * @param p0 qualified name
	 * @param p1 systemId
	 * @param p2 linenumber
	 */
	private XmlElement(
			String p0,
			String p1,
			int p2)
	{
		this(
			p0,
			null,
			p1,
			p2);
	}

	/**
	 * Constructor
	 * @param p0 qualified name
	 * @param p1 namespace
	 * @param p2 systemId
	 * @param p3 linenumber
	 */
	private XmlElement(
			String p0,
			String p1,
			String p2,
			int p3)
	{
		// The prefix is stripped only when a namespace is given. For example, "x:item" with a
		// namespace gives local name "item", and without one it stays "x:item". A null name with a
		// null namespace leaves the local name null.
		this.qualifiedName = p0;
		int p;
		if (p1 != null
			&& (p = p0.indexOf(':')) >= 0)
		{
			this.localName = p0.substring(p + 1);
		}
		else
		{
			this.localName = p0;
		}
		
		this.namespace = p1;
		this.text = null;
		this.lineNumber = p3;
		this.systemId = p2;
		this.parent = null;
	}

	/**
	 * Factory-Method: creates an element with the given name and no namespace
	 * @param p0 name
	 * @param p1 systemId
	 * @param p2 linenumber
	 * @return new XmlElement
	 */
	@Override
	public final XmlElement newElement(
			String p0,
			String p1,
			int p2)
	{
		// A null name gives a nameless text holder.
		return(new XmlElement(p0, p1, p2));
	}

	/**
	 * Factory-Method: Constructor by qualifiedName and namespace
	 * @param p0 qualifiedName
	 * @param p1 namespace
	 * @param p2 systemId
	 * @param p3 linenumber
	 * @return new XmlElement
	 */
	@Override
	public final XmlElement newElement(
			String p0,
			String p1,
			String p2,
			int p3)
	{
		return(new XmlElement(p0, p1, p2, p3));
	}

	/**
	 * Destructor
	 */
	@Override
	protected final void finalize()
		throws Throwable
	{
		this.attributes.clear();
		this.attributes = null;
		this.children = null;
		this.qualifiedName = null;
		this.localName = null;
		this.namespace = null;
		this.text = null;
		this.systemId = null;
		this.parent = null;

		super.finalize();
	}

	/**
	 * Get Element's local name
	 * @return Element's local name
	 */
	@Override
	public final String getLocalName()
	{
		return(this.localName);
	}

	/**
	 * Append p0 as a child to this XmlElement.
	 * A nameless node following a nameless last child is merged into its text.
	 * @param p0 the child node
	 */
	@Override
	public final void appendChild(
			XmlNode p0)
	{
		if (p0 == null)
		{
			throw new IllegalArgumentException("child must not be null");
		}

		XmlNode n;
		// Two nameless nodes in a row are merged: "ab" followed by "c" leaves one child with text
		// "abc". The appended node is then not kept, and its parent is not set. Any other node
		// must be an XmlElement, because its parent is set through a cast.
		if (p0.getLocalName() == null
			&& !this.children.isEmpty()
			&& (n = (XmlNode) this.children.lastElement()).getLocalName() == null)
		{
			n.setText(n.getText() + p0.getText());
		}
		else
		{
			((XmlElement) p0).parent = this;
			this.children.addElement(p0);
		}
	}

	/**
	 * Remove the child at position p0 of this Element
	 * @param p0 Position
	 */
	@Override
	public final void removeChildAt(
			int p0)
	{
		this.children.removeElementAt(p0);
	}

	/**
	 * Get number of children
	 * @return number of children
	 */
	@Override
	public final int getChildCount()
	{
		return(this.children.size());
	}

	/**
	 * Get node at position p0
	 * @param p0 position
	 * @return node at position p0
	 */
	@Override
	public final XmlNode getChild(
			int p0)
	{
		return((XmlNode) this.children.elementAt(p0));
	}

	/**
	 * Find Attribute with qualifiedName p0
	 * @param p0 qualifiedName to search for
	 * @return Attribute with qualifiedName p0
	 */
	private XmlAttribute findAttribute(
			String p0)
	{
		Enumeration en = this.attributes.elements();
		XmlAttribute att;
		while (en.hasMoreElements())
		{
			// Returns the first attribute whose qualified name matches. Namespace is ignored here.
			if ((att = (XmlAttribute) en.nextElement()).getQualifiedName().equals(p0))
			{
				return(att);
			}
		}
		return(null);
	}

	/**
	 * Find Attribute with attributes localName and namespace
	 * @param p0 localName to search for
	 * @param p1 namespace to search for
	 * @return Attribute matching localName and namespace
	 */
	private XmlAttribute findAttributeNs(
			String p0,
			String p1)
	{
		Enumeration en = this.attributes.elements();
		XmlAttribute att;
		while (en.hasMoreElements())
		{
			boolean b = (att = (XmlAttribute) en.nextElement()).getLocalName().equals(p0);
			// A null namespace matches only attributes that have no namespace. It is not a
			// wildcard.
			if (p1 == null)
			{
				b &= att.getNamespace() == null;
			}
			else
			{
				b &= p1.equals(att.getNamespace());
			}
			if (b)
			{
				return(att);
			}
		}
		return(null);
	}

	/**
	 * Return the number of attributes at this element
	 * @return number of attributes
	 */
	@Override
	public final int getAttributeCount()
	{
		return(this.attributes.size());
	}

	/**
	 * Get the value of attribute with qualifiedName p0
	 * @param p0 qualifiedName
	 * @param p1 value to return if no match is found
	 * @return value of attribute with qualifiedName p0
	 */
	@Override
	public final String getAttributeValue(
			String p0,
			String p1)
	{
		XmlAttribute att;
		if ((att = this.findAttribute(p0)) == null)
		{
			return(p1);
		}
		return(att.getValue());
	}

	/**
	 * Get the value of attribute with localName p0 and namespace p1
	 * @param p0 localName
	 * @param p1 namespace
	 * @param p2 value to return if no match is found
	 * @return value of attribute with localName p0 and namespace p1, or p2 if there is none
	 */
	@Override
	public final String getAttributeValueNs(
			String p0,
			String p1,
			String p2)
	{
		XmlAttribute att;
		if ((att = this.findAttributeNs(p0, p1)) == null)
		{
			return(p2);
		}
		return(att.getValue());
	}

	/**
	 * Get the type of the attribute with localName p0 and namespace p1
	 * @param p0 localName
	 * @param p1 namespace
	 * @return the type of that attribute, or null if there is none
	 */
	@Override
	public final String getAttributeQualifiedName(
			String p0,
			String p1)
	{
		XmlAttribute att;
		if ((att = this.findAttributeNs(p0, p1)) == null)
		{
			return(null);
		}
		// Returns the attribute's type, which is "CDATA" for attributes created by setAttribute
		// and setAttributeNs.
		return(att.getType());
	}

	/**
	 * Set the value of Attribute with qualified name p0 to value p1
	 * @param p0 qualifiedName
	 * @param p1 value
	 */
	@Override
	public final void setAttribute(
			String p0,
			String p1)
	{
		XmlAttribute att;
		if ((att = this.findAttribute(p0)) == null)
		{
			// A new plain attribute gets its qualified name as local name and no namespace, so
			// findAttributeNs(p0, null) also finds it.
			att = new XmlAttribute(
				p0,
				p0,
				null,
				p1,
				"CDATA");
			this.attributes.addElement(att);
		}
		else
		{
			att.setValue(p1);
		}
	}

	/**
	 * Set the value of Attribute with qualified name p0 and namespace p1 to value p2
	 * @param p0 qualifiedName
	 * @param p1 namespace
	 * @param p2 value
	 */
	@Override
	public final void setAttributeNs(
			String p0,
			String p1,
			String p2)
	{
		// Local part after the first colon: "x:id" gives "id". With no colon, indexOf returns -1
		// and the whole name is kept. Lookup is by local name and namespace, so a different prefix
		// in the same namespace updates the existing attribute and keeps its original qualified
		// name.
		String l = p0.substring(p0.indexOf(':') + 1);
		XmlAttribute att;
		if ((att = this.findAttributeNs(l, p1)) == null)
		{
			att = new XmlAttribute(
				p0,
				l,
				p1,
				p2,
				"CDATA");
			this.attributes.addElement(att);
		}
		else
		{
			att.setValue(p2);
		}
	}

	/**
	 * Return an Enumeration of all attribute names
	 * @return Enumeration of all attribute names
	 */
	@Override
	public final Enumeration getAttributeNames()
	{
		// The names are copied, so attributes added later do not show up in the returned
		// enumeration.
		Vector v = new Vector();
		Enumeration en = this.attributes.elements();
		while (en.hasMoreElements())
		{
			v.addElement(((XmlAttribute) en.nextElement()).getQualifiedName());
		}
		return(v.elements());
	}

	/**
	 * Check if this element has an attribute with the qualified name p0
	 * @param p0 qualified attribute name
	 * @return true if the element has that attribute, false otherwise
	 */
	@Override
	public final boolean hasAttribute(
			String p0)
	{
		if (this.findAttribute(p0) != null)
		{
			return(true);
		}
		return(false);
	}

	/**
	 * Check if this element has an attribute with the local attribute name p0
	 * @param p0 local name of the attribute to check
	 * @param p1 namespace of the attribute to check
	 * @return true if the element has that attribute, false otherwise
	 */
	@Override
	public final boolean hasAttributeNs(
			String p0,
			String p1)
	{
		if (this.findAttributeNs(p0, p1) != null)
		{
			return(true);
		}
		return(false);
	}

	/**
	 * Get the systemId
	 * @return systemId
	 */
	@Override
	public final String getSystemId()
	{
		return(this.systemId);
	}

	/**
	 * get the line number
	 * @return line number
	 */
	@Override
	public final int getLineNumber()
	{
		return(this.lineNumber);
	}

	/**
	 * Get the text of this XmlNode
	 * @return Text
	 */
	@Override
	public final String getText()
	{
		return(this.text);
	}

	/**
	 * Set the text
	 * @param p0 Text
	 */
	@Override
	public final void setText(
			String p0)
	{
		this.text = p0;
	}

	/**
	 * Check if the object p0 equals this xml element
	 * @param p0 object to compare with this
	 * @return true/false depending if the object equals this or not
	 */
	@Override
	public final boolean equals(
			Object p0)
	{
		// Any object that is not an XmlNode compares unequal through the caught
		// ClassCastException.
		try
		{
			return(this.isEqualTo((XmlNode) p0));
		}
		catch (ClassCastException cce)
		{
			return(false);
		}
	}

	/**
	 * Check if p0 equals this xml element (compare element's name, all attributes, and all children)
	 * @param p0 node to compare with this
	 * @return true/false depending if p0 equals this or not
	 */
	@Override
	public final boolean isEqualTo(
			XmlNode p0)
	{
		// Only the local name is compared. Namespace, text, systemId and line number do not take
		// part.
		if (p0 == null
			|| (this.localName == null
				? p0.getLocalName() != null
				: !this.localName.equals(p0.getLocalName())))
		{
			return(false);
		}
		
		// The sizes must match first. Otherwise an element with extra attributes would pass the
		// per-attribute loop below. Attribute order does not matter.
		if (this.attributes.size() != p0.getAttributeCount())
		{
			return(false);
		}
		
		Enumeration ae = this.attributes.elements();
		XmlAttribute att;
		while (ae.hasMoreElements())
		{
			att = (XmlAttribute) ae.nextElement();
			// Each attribute must exist in p0 with the same value and the same type.
			if (p0.hasAttributeNs(
				att.getLocalName(),
				att.getNamespace()))
			{
				String s = p0.getAttributeValueNs(
					att.getLocalName(),
					att.getNamespace(),
					null);
				if (!att.getValue().equals(s))
				{
					return(false);
				}
				s = p0.getAttributeQualifiedName(
					att.getLocalName(),
					att.getNamespace());
				if (!att.getType().equals(s))
				{
					return(false);
				}
			}
			else
			{
				return(false);
			}
		}
		
		if (this.children.size() != p0.getChildCount())
		{
			return(false);
		}
		
		// Children must match pairwise in the same order, compared recursively.
		for (int i = 0; i<this.children.size(); i++)
		{
			if (!this.getChild(i).isEqualTo(p0.getChild(i)))
			{
				return(false);
			}
		}
		
		return(true);
	}
}
