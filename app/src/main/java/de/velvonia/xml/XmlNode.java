package de.velvonia.xml;

import java.util.Enumeration;

/**
 * Node of a parsed document tree.
 */
public interface XmlNode
{
	/**
	 * Factory-Method: creates a node with the given name and no namespace
	 * @param p0 name
	 * @param p1 systemId
	 * @param p2 linenumber
	 * @return new XmlNode
	 */
	XmlNode newElement(
			String p0,
			String p1,
			int p2);

	/**
	 * Factory-Method: creates a node by qualifiedName and namespace
	 * @param p0 qualifiedName
	 * @param p1 namespace
	 * @param p2 systemId
	 * @param p3 linenumber
	 * @return new XmlNode
	 */
	XmlNode newElement(
			String p0,
			String p1,
			String p2,
			int p3);

	/**
	 * Get the node's local name
	 * @return node's local name
	 */
	String getLocalName();

	/**
	 * Append p0 as a child to this node
	 * @param p0 the child node
	 */
	void appendChild(
			XmlNode p0);

	/**
	 * Remove a child of this node
	 * @param p0 Position
	 */
	void removeChildAt(
			int p0);

	/**
	 * Get number of children
	 * @return number of children
	 */
	int getChildCount();

	/**
	 * Get node at position p0
	 * @param p0 position
	 * @return node at position p0
	 */
	XmlNode getChild(
			int p0);

	/**
	 * Return the number of attributes at this node
	 * @return number of attributes
	 */
	int getAttributeCount();

	/**
	 * Get the value of attribute with qualifiedName p0
	 * @param p0 qualifiedName
	 * @param p1 value to return if no match is found
	 * @return value of attribute with qualifiedName p0
	 */
	String getAttributeValue(
			String p0,
			String p1);

	/**
	 * Get the value of attribute with localName p0 and namespace p1
	 * @param p0 localName
	 * @param p1 namespace
	 * @param p2 default value
	 * @return value of attribute with localName p0 and namespace p1
	 */
	String getAttributeValueNs(
			String p0,
			String p1,
			String p2);

	/**
	 * Get the attribute with localName p0 and namespace p1
	 * @param p0 localName
	 * @param p1 namespace
	 * @return attribute information
	 */
	String getAttributeQualifiedName(
			String p0,
			String p1);

	/**
	 * Set the value of Attribute with qualified name p0 to value p1
	 * @param p0 qualifiedName
	 * @param p1 value
	 */
	void setAttribute(
			String p0,
			String p1);

	/**
	 * Set the value of Attribute with qualified name p0 and namespace p1 to value p2
	 * @param p0 qualifiedName
	 * @param p1 namespace
	 * @param p2 value
	 */
	void setAttributeNs(
			String p0,
			String p1,
			String p2);

	/**
	 * Return an Enumeration of all attribute names
	 * @return Enumeration of all attribute names
	 */
	Enumeration getAttributeNames();

	/**
	 * Check if this node has an attribute with the qualified name p0
	 * @param p0 qualified attribute name
	 * @return true if the node has that attribute, false otherwise
	 */
	boolean hasAttribute(
			String p0);

	/**
	 * Check if this node has an attribute with the local attribute name p0
	 * @param p0 local name of the attribute to check
	 * @param p1 namespace of the attribute to check
	 * @return true if the node has that attribute, false otherwise
	 */
	boolean hasAttributeNs(
			String p0,
			String p1);

	/**
	 * Get the systemId
	 * @return systemId
	 */
	String getSystemId();

	/**
	 * get the line number
	 * @return line number
	 */
	int getLineNumber();

	/**
	 * Get the text of this XmlNode
	 * @return Text
	 */
	String getText();

	/**
	 * Set the text
	 * @param p0 Text
	 */
	void setText(
			String p0);

	/**
	 * Check if p0 equals this node
	 * @param p0 node to compare with this
	 * @return true/false depending if p0 equals this or not
	 */
	boolean isEqualTo(
			XmlNode p0);
}
