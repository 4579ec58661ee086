/*
 * Turns a DOM tree into indented XML text, mainly so a JAXP Source can be logged or shown as a
 * string. convertSource copies the source node into a fresh document and passes it to serialize,
 * which writes through the JDK's internal Xerces serializer.
 */
package com.ixvoza.mcf2.ws.utils;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class DocumentUtils {
	private static final Log log = LogFactory.getLog(DocumentUtils.class);
	
	/**
	 * Writes UTF-8 XML with a two-space indent, wrapping lines near 80 columns. An IOException
	 * from the writer is logged and rethrown as an unchecked RuntimeException.
	 */
	public static void serialize(Document document, Writer writer) {
		OutputFormat format = new OutputFormat("xml", "UTF-8", true);
		format.setLineWidth(80);
		format.setIndenting(true);
		format.setIndent(2);

		XMLSerializer serializer = new XMLSerializer(writer, format);
		try {
			serializer.serialize(document);
		} catch (IOException ex) {
			log.error("serialize failed", ex);
			throw new RuntimeException(ex);
		}
	}

	public static String convertSource(Source source) {
		// Any other kind of Source, such as a stream or SAX source, or null, yields the
		// placeholder "-" instead of XML.
		if (source != null && source instanceof DOMSource) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);

			try {
				Document document = dbf.newDocumentBuilder().newDocument();
				Node sourceNode = ((DOMSource) source).getNode();
				// DOM does not allow importing a whole Document node, so its root element is used
				// instead. Anything outside the root, such as top-level comments, is dropped.
				if (sourceNode instanceof Document) {
					sourceNode = ((Document) sourceNode).getDocumentElement();
				}
				// The deep import copies the whole subtree, so the caller's tree is not changed
				// when the copy is appended.
				Node node = document.importNode(sourceNode, true);
				document.appendChild(node);

				StringWriter writer = new StringWriter();
				serialize(document, writer);
				return writer.toString();
			} catch (ParserConfigurationException ex) {
				log.error("DocumentBuilderProblem", ex);
				return "-";
			}
		}

		return "-";
	}
}
