/*
 * Chooses the endpoint for an incoming SOAP request. If the body's root element name contains
 * "Fault" in any case, it reads the correlation id from the JMS request message. It then
 * serializes the first element inside the fault's detail and tries to turn it into an
 * ESBException. Finally it returns a FaultResponseHandler bean from the Spring context, filled
 * with those values. Any other payload, and any exception on that path, falls through to the
 * superclass mapping.
 */
package com.ixvoza.mcf2.ws.addon;

import com.ixvoza.mcf2.ws.security.WsSecurityManager;
import com.ixvoza.mcf2.ws.service.GenericSoapOperation;
import com.ixvoza.mcf2.ws.tools.McfEndpointMapping;
import com.ixvoza.mcf2.ws.utils.ESBExceptionUtils;

import de.vodafone.esb.schema.common.basetypes_esb_001.ESBException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import net.elrelia.mcf2.model.MessagePropertyConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.saaj.SaajSoapMessage;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.jms.JmsReceiverConnection;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class EndpointMapping extends McfEndpointMapping {

  private final static Log log = LogFactory.getLog(EndpointMapping.class);

  /**
   * Used to look up a FaultResponseHandler on each fault. If it is null, getBean throws a
   * NullPointerException, the outer catch logs it, and the default mapping is used.
   */
  @Autowired
  private ApplicationContext context;

  public EndpointMapping() {
  }

  /**
   * With several required=false constructors, Spring picks the one whose dependencies it can
   * satisfy best.
   */
  @Autowired(required = false)
  public EndpointMapping(final List<GenericSoapOperation> operations,
      final WsSecurityManager securityManager) {
    super(operations, securityManager);
  }

  @Autowired(required = false)
  public EndpointMapping(final List<GenericSoapOperation> operations) {
    super(operations);
  }

  @Override
  protected Object getEndpointInternal(final MessageContext messageContext)
      throws Exception {
    // Declared outside the try so the outer warning can log it. It stays null if the failure
    // happens before the JMS property is read.
    String correlationId = null;
    try {
      // Assumes a SAAJ message. Any other type throws ClassCastException, and the request goes to
      // the default mapping.
      final SaajSoapMessage request = (SaajSoapMessage) messageContext
          .getRequest();
      final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Needed so getElementsByTagNameNS("*", ...) below matches the detail element by local name
      // under any namespace.
      dbf.setNamespaceAware(true);
      final DocumentBuilder db = dbf.newDocumentBuilder();
      // A deep copy of the payload goes into a fresh document, so the restructuring below does not
      // touch the request itself.
      final Document document = db.newDocument();
      final Node node = document.importNode(((DOMSource) request.getSoapBody()
          .getPayloadSource()).getNode(), true);
      document.appendChild(node);
      // This is a substring match on the qualified name. For example, "soap:Fault" and "env:Fault"
      // both match, and so does any name such as "myFaultInfo".
      if (StringUtils.containsIgnoreCase(node.getNodeName(), "Fault")) {
        log.debug("node contains fault");

        final TransportContext transportContext = TransportContextHolder
            .getTransportContext();
        final WebServiceConnection connection = transportContext
            .getConnection();
        // Assumes JMS transport. Over another transport this cast fails, and the default mapping
        // is used.
        final TextMessage jmsMessage = (TextMessage) ((JmsReceiverConnection) connection)
            .getRequestMessage();
        correlationId = jmsMessage.getStringProperty(MessagePropertyConstants.SBUS_CORRELATION_ID);
        // item(0) returns null when no element matches. In that case the SOAP 1.2 spelling is
        // tried next.
        Node detail = document.getDocumentElement()
            .getElementsByTagNameNS("*", "detail").item(0);
        // SOAP 1.2 faults use "Detail" instead of "detail"
        if (detail == null) {
          detail = document.getDocumentElement()
              .getElementsByTagNameNS("*", "Detail").item(0);
        }
        Node exceptionNode = null;
        ESBException esbException = null;
        if (detail != null) {
          final NodeList childs = detail.getChildNodes();
          for (int i = 0; i < childs.getLength(); i++) {
            final Node c = childs.item(i);
            // Whitespace text nodes come before the real child, so only the first element node is
            // taken.
            if (c.getNodeType() == Node.ELEMENT_NODE) {
              exceptionNode = childs.item(i);
              break;
            }
          }
          if (exceptionNode != null) {
            final DOMImplementationRegistry registry = DOMImplementationRegistry
                .newInstance();
            final DOMImplementationLS domImplLS = (DOMImplementationLS) registry
                .getDOMImplementation("LS");
            final LSSerializer serializer = domImplLS.createLSSerializer();
            final LSOutput out = domImplLS.createLSOutput();
            // A document may hold only one element child. The old root must be removed before
            // appendChild, which moves exceptionNode out of its parent to become the new root.
            document.removeChild(node);
            document.appendChild(exceptionNode);
            final StringWriter writer = new StringWriter();
            out.setCharacterStream(writer);
            serializer.write(document, out);
            // A parse failure is logged with the XML and leaves esbException null. The handler is
            // still returned.
            try {
              esbException = ESBExceptionUtils.resolveESBException(new StreamSource(
                  new StringReader(writer.toString())));
            } catch (Exception e) {
              log.warn("ESBException not found, CorrelationId " + correlationId
                  + ", " + writer.toString());
            }
          }
        }
        // State is passed through setters before the handler is returned. The ESBException may be
        // null.
        final FaultResponseHandler handler = context
            .getBean(FaultResponseHandler.class);
        handler.setCorrelationId(correlationId);
        handler.setEsbException(esbException);
        handler.setTextMessage(jmsMessage);
        return handler;
      }
    } catch (Exception e) {
      // The exception is swallowed and only its message is logged, so the default mapping below
      // still gets a chance.
      log.warn("not expected problem, CorrelationId " + correlationId + ": "
          + e.getMessage());
    }
    log.info("call the default MCF2 endpoint internal");
    return super.getEndpointInternal(messageContext);
  }

  /**
   * Alternative to field injection, for example when wiring by hand.
   */
  public void setContext(final ApplicationContext context) {
    this.context = context;
  }

}
