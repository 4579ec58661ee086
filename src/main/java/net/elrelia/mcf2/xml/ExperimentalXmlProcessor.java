/*
 * Converts objects to and from XML strings, and can validate them against a classpath XSD.
 * serialize accepts any object and writes indented output. deserialize returns whatever the
 * unmarshaller produces. Both get a JAXBContext from getContext and, when a schema name is given,
 * a Schema from getSchema. Each helper caches its results per name in a HashMap under the instance
 * monitor. Parsing goes through a SAX reader from createSource with external entities and external
 * DTD loading disabled. Failures are wrapped in XMLException with JAXB_ERROR, SAX_ERROR or
 * XML_ERROR according to their cause.
 */
package net.elrelia.mcf2.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.elrelia.mcf2.exception.base.MCFErrorCode;
import net.elrelia.mcf2.exception.internal.XMLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ExperimentalXmlProcessor {
	private static final Log log = LogFactory.getLog(ExperimentalXmlProcessor.class);

	/**
	 * Compiled schemas keyed by resource name. Only the synchronized getSchema uses it.
	 */
	private Map<String, Schema> schemas;
	/**
	 * Contexts keyed by JAXB context path. Only the synchronized getContext uses it.
	 */
	private Map<String, JAXBContext> contexts;
	/**
	 * Given to each new SchemaFactory when non-null. Guarded by the same monitor as getSchema.
	 */
	private LSResourceResolver resourceResolver;

	/**
	 * Shared instance created at class load. Instances built through the constructor keep their
	 * own caches.
	 */
	private static ExperimentalXmlProcessor xmlProcessor = new ExperimentalXmlProcessor();

	/**
	 * When true, noNamespaceSchemaLocation is written even for namespaced JAXBElements.
	 */
	private boolean jaxbNoNamespaceSchemaLocation = false;

	protected ExperimentalXmlProcessor() {
		schemas = new HashMap<String, Schema>();
		contexts = new HashMap<String, JAXBContext>();
	}

	public static ExperimentalXmlProcessor getInstance() {
		return xmlProcessor;
	}

	/**
	 * Accepts plain bound objects as well as JAXBElements and marshals them with indentation. With
	 * a schema name, it validates and writes a location attribute. Example: a JAXBElement named
	 * {urn:x}order with "xsd/order.xsd" gives schemaLocation "urn:x xsd/order.xsd", while a plain
	 * object gives noNamespaceSchemaLocation "xsd/order.xsd".
	 */
	public String serialize(Object object, String schemaName, String contextName) throws XMLException {
		if (log.isDebugEnabled()) {
			log.debug("Serialize: schema: " + schemaName + ", context: " + contextName);
		}

		if (object == null) {
			log.warn("Serialize: JAXBElement is null (Schema: " + schemaName + ", context: " + contextName + ")");
			throw new XMLException(MCFErrorCode.XML_ERROR, "JAXBElement is null");
		}

		try {
			JAXBContext ctx = getContext(contextName);
			Marshaller marshaller = ctx.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

			// Without a schema name, output is neither validated nor given a location attribute.
			if (schemaName != null) {
				marshaller.setSchema(getSchema(schemaName));

				// A plain object has no QName available here, so it always gets the no-namespace
				// attribute.
				if (object == null || !(object instanceof JAXBElement<?>)) {
					marshaller.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, schemaName);
				} else {
					JAXBElement<?> jaxbElement = (JAXBElement<?>) object;

					QName qName = jaxbElement.getName();
					if (qName == null || jaxbNoNamespaceSchemaLocation) { // Falls kein QName gesetzt wurde oder noNamespaceSchemaLocation erzwungen ist ...
						marshaller.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, schemaName);
					} else {
						String nameSpace = qName.getNamespaceURI();
						// Empty or whitespace-only namespaces count as none.
						if (StringUtils.hasText(nameSpace)) {
							marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, nameSpace + " " + schemaName);
						} else {
							marshaller.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, schemaName);
						}
					}
				}
			}

			StringWriter writer = new StringWriter();
			marshaller.marshal(object, writer);
			return writer.toString();

		} catch (JAXBException ex) {
			if (log.isDebugEnabled()) {
				log.debug("serialize failed", ex);
			}
			throw new XMLException(MCFErrorCode.JAXB_ERROR, ex);
		} catch (SAXException ex) {
			if (log.isDebugEnabled()) {
				log.debug("serialize failed", ex);
			}
			throw new XMLException(MCFErrorCode.SAX_ERROR, ex);
		}
	}

	/**
	 * Returns the unmarshaller's result without a cast, so it may be a JAXBElement or a bound root
	 * object. Blank input is refused with XML_ERROR before any context is built.
	 */
	public Object deserialize(String xml, String schemaName, String contextName) throws XMLException {
		if (log.isDebugEnabled()) {
			log.debug("Deserialize: schema: " + schemaName + ", context: " + contextName);
		}

		if (!StringUtils.hasText(xml)) {
			log.warn("Deserialize: XML is null or empty (schema: " + schemaName + ", context: " + contextName + ")");
			throw new XMLException(MCFErrorCode.XML_ERROR, "XML is null or empty");
		}

		try {
			JAXBContext ctx = getContext(contextName);
			Unmarshaller unmarshaller = ctx.createUnmarshaller();
			if (schemaName != null) {
				unmarshaller.setSchema(getSchema(schemaName));
			}

			return unmarshaller.unmarshal(createSource(xml));
		} catch (JAXBException ex) {
			if (log.isDebugEnabled()) {
				log.debug("deserialize failed", ex);
			}
			throw new XMLException(MCFErrorCode.JAXB_ERROR, ex);
		} catch (SAXException ex) {
			if (log.isDebugEnabled()) {
				log.debug("deserialize failed", ex);
			}
			throw new XMLException(MCFErrorCode.SAX_ERROR, ex);
		} catch (ParserConfigurationException ex) {
			if (log.isDebugEnabled()) {
				log.debug("deserialize failed", ex);
			}
			throw new XMLException(MCFErrorCode.XML_ERROR, ex);
		} catch (IllegalArgumentException ex) {
			if (log.isDebugEnabled()) {
				log.debug("deserialize failed", ex);
			}
			throw new XMLException(MCFErrorCode.XML_ERROR, ex);
		}
	}

	// Parser ohne Aufloesung externer Entities und DTDs
	private Source createSource(String xml) throws ParserConfigurationException, SAXException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return new SAXSource(parserFactory.newSAXParser().getXMLReader(), new InputSource(new StringReader(xml)));
	}

	/**
	 * Holds the monitor for the whole lookup and compile, so each schema is built once. Missing
	 * resources are not cached and are retried on each call.
	 */
	protected synchronized Schema getSchema(String schemaName) throws SAXException {
		long processTimeStart = System.currentTimeMillis();
		try {
			Schema schema = schemas.get(schemaName);
			if (schema == null) {
				SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
				if (resourceResolver != null) {
					schemaFactory.setResourceResolver(resourceResolver);
				}
				// Tries this class's loader first, then the system class loader. The name is a
				// loader-relative path without a leading slash.
				URL url = ExperimentalXmlProcessor.class.getClassLoader().getResource(schemaName);
				if (url == null) {
					url = ClassLoader.getSystemResource(schemaName);
				}
				if (url == null) {
					if (log.isDebugEnabled()) {
						log.debug("Failed to load schema: " + schemaName);
					}
					// Signalled as SAXException so a missing schema surfaces as SAX_ERROR.
					throw new SAXException("Failed to load schema: " + schemaName);
				}

				if (log.isDebugEnabled()) {
					log.debug("schema: " + schemaName + ", URL: " + url);
				}
				schema = schemaFactory.newSchema(url);
				schemas.put(schemaName, schema);
			}
			return schema;
		} finally {
			if (log.isDebugEnabled()) {
				log.debug("getSchema done in " + (System.currentTimeMillis() - processTimeStart) + " ms");
			}
		}
	}

	protected synchronized JAXBContext getContext(String contextName) throws JAXBException {
		// The callers map this JAXBException to JAXB_ERROR.
		if (contextName == null) {
			throw new JAXBException("ContextName is null.");
		}

		JAXBContext ctx = contexts.get(contextName);
		if (ctx == null) {
			long processTimeStart = System.currentTimeMillis();
			// Building a context is the costly step, so it is timed and then cached for later
			// calls.
			ctx = JAXBContext.newInstance(contextName);
			if (log.isDebugEnabled()) {
				log.debug("JAXBContext.newInstance " + contextName + " done in " + (System.currentTimeMillis() - processTimeStart) + " ms");
			}
			contexts.put(contextName, ctx);
		}
		return ctx;
	}

	@Autowired(required = false)
	public synchronized void setResourceResolver(LSResourceResolver resourceResolver) {
		this.resourceResolver = resourceResolver;
	}

	/**
	 * Takes effect on the next serialize of a JAXBElement with a schema name.
	 */
	public void setJaxbNoNamespaceSchemaLocation(boolean jaxbNoNamespaceSchemaLocation) {
		this.jaxbNoNamespaceSchemaLocation = jaxbNoNamespaceSchemaLocation;
	}
}
