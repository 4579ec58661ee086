package net.elrelia.mcf2.xml;

import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.exception.internal.XMLException;

/**
 * Converts between JAXB elements and XML strings. The schema resource and JAXB context path come
 * with every call rather than being fixed here, so a round trip should pass the same pair both
 * ways.
 */
public interface XmlProcessor {
	/**
	 * Serialize the given Object with the defined schema and jaxb context.
	 * 
	 * @param object
	 *            the JAXBElement to serialize
	 * @param schemaName
	 *            the name of the schema resource
	 * @param contextName
	 *            the jaxb context path
	 * @return the XML String for the given Object
	 * @throws XMLException
	 *             if serialization fails
	 */
	public String serialize(JAXBElement<?> object, String schemaName, String contextName) throws XMLException;

	/**
	 * Deserialize the given XML String with the defined schema and jaxb
	 * context.
	 * 
	 * @param xml
	 *            the XML String to deserialize
	 * @param schemaName
	 *            the name of the schema resource
	 * @param contextName
	 *            the jaxb context path
	 * @return the JAXBElement for the given XML String
	 * @throws XMLException
	 *             if deserialization fails
	 */
	public JAXBElement<?> deserialize(String xml, String schemaName, String contextName) throws XMLException;
}
