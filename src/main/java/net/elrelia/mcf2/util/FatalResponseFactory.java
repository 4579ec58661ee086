/*
 * Builds the error reply sent back when a service message cannot be converted, as a JMS
 * TextMessage. The ServiceAnswer overload always produces fatalServiceResponse XML. The Message
 * overload first checks whether the incoming message is SOAP: if so, it writes a SOAP 1.2 fault
 * through createSoapFault, otherwise a fatalServiceResponse. Both fatalServiceResponse paths fill
 * a FatalServiceResponseOutput with result false, the error code, the shortened error text and the
 * original payload as text, set the SBUS routing properties, and hand the object to
 * serializeResponse for marshalling. The xmlProcessor must be injected through
 * setDefaultXmlProcessor before any call, because serializeResponse and the JAXB payload branch
 * both use it.
 */
package net.elrelia.mcf2.util;

import com.ixvoza.mcf2.ws.tools.NamespacePrefixMapperImpl;
import com.ixvoza.mcf2.ws.utils.DocumentUtils;
import com.ixvoza.mcf2.ws.utils.ESBExceptionUtils;
import com.ixvoza.mcf2.ws.utils.MessagePropertyUtils;

import de.vodafone.esb.schema.common.basetypes_esb_001.ErrorDetailsType;
import de.vodafone.esb.schema.common.basetypes_esb_001.ObjectFactory;
import de.vodafone.esb.schema.common.basetypes_esb_001.TechnicalESBException;

import java.io.StringWriter;
import java.util.Locale;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.soap.Detail;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import net.elrelia.mcf2.exception.base.MCFErrorCode;
import net.elrelia.mcf2.exception.internal.MCFMessageConversionException;
import net.elrelia.mcf2.exception.internal.XMLException;
import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.model.ServiceAnswer;
import net.elrelia.mcf2.model.impl.ServiceResponseJaxb;
import net.elrelia.mcf2.model.impl.ServiceResponseXml;
import net.elrelia.mcf2.sender.MessageType;
import net.elrelia.mcf2.xml.DefaultXmlProcessor;
import net.elrelia.sbus.epsm_sbus_001.FatalServiceResponse;
import net.elrelia.sbus.epsm_sbus_001.FatalServiceResponseOutput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Utility class for the creation of EPSM fatalServiceResponse messages.
 *
 * Use the {@link #createFatalServiceResponse(Session, Message, MCFMessageConversionException)}
 * to create a new fatalServiceResponse message (or a SOAP fault for SOAP requests) from the incoming
 * Service(r) request message.
 *
 * <p>The created new jms TextMessage contains the jaxb serialized fatalServiceResponse similar to the
 * following example:</p>
 *
 * <pre>
 * &lt;fatalServiceResponse version="001"&gt;
 * &nbsp;&nbsp;&lt;fatalServiceResponseOutput&gt;
 * &nbsp;&nbsp;&nbsp;&lt;result&gt;false&lt;/result&gt;
 * &nbsp;&nbsp;&nbsp;&lt;errorCode&gt;0019999&lt;/errorCode&gt;
 * &nbsp;&nbsp;&nbsp;&lt;errorText&gt;Error Message above&lt;/errorText&gt;
 * &nbsp;&nbsp;&nbsp;&lt;textFatalService&gt;
 * &nbsp;&nbsp;&nbsp;&nbsp;ServiceResponse serviceName="serviceName"&gt;
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;class-dderp&gt;dernalkli&lt;/class-dderp&gt;
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;/ServiceResponse&gt;
 * &nbsp;&nbsp;&nbsp;&lt;/textFatalService&gt;
 * &nbsp;&nbsp;&lt;/fatalServiceResponseOutput&gt;
 * &lt;/fatalServiceResponse&gt;
 * </pre>
 *
 * <p>The created new jms TextMessage recieves the following properties:</p>
 *
 * <ul>
 *   <li><code>JMSType = Response</code> (only when created from a ServiceAnswer)</li>
 *   <li><code>ReplyTo = null</code> (only when created from a ServiceAnswer)</li>
 *   <li><code>SBUS_Servicename = fatalServiceResponse</code></li>
 *   <li><code>SBUS_Serviceversion = 001</code></li>
 *   <li><code>SBUS_JaxbJavaPackage = net.elrelia.sbus.epsm_sbus_001</code></li>
 *   <li><code>SBUS_FatalErrorCode = errorcode</code> (if set in mcfException.getMCFErrorCode())</li>
 * </ul>
 */
public class FatalResponseFactory {
	
	/**
	 * Name, version and Java package are written as SBUS_Servicename, SBUS_Serviceversion and
	 * SBUS_JaxbJavaPackage on each fatalServiceResponse, and the package also serves as the
	 * serialization context in serializeResponse.
	 */
	public static final String FATAL_SERVICE_RESPONSE_NAME = "fatalServiceResponse";
	public static final String FATAL_SERVICE_RESPONSE_VERSION = "001";
	public static final String FATAL_SERVICE_RESPONSE_SCHEMA = "schema/EPSM-SBUS-001.xsd";
	public static final String FATAL_SERVICE_RESPONSE_JAVA_PACKAGE = "net.elrelia.sbus.epsm_sbus_001";

	private static final Log log = LogFactory.getLog(FatalResponseFactory.class);
	
	private static final String DEFAULT_ERROR_TEXT = "FatalError";
	/**
	 * Upper bound for errorText; longer messages are cut to their first 254 characters.
	 */
	private static final int ERROR_TEXT_FIELD_LENGTH = 254;
    
	/**
	 * Stays null until setDefaultXmlProcessor is called.
	 */
	private DefaultXmlProcessor xmlProcessor;
     
	/**
	 * Builds a fatalServiceResponse for a ServiceAnswer. It returns null only when the TextMessage
	 * cannot be created or the final serialization fails. Failures while setting properties or
	 * serializing the payload are only logged, and the reply is still returned with those fields
	 * missing.
	 */
	public TextMessage createFatalServiceResponse(Session session, 
						ServiceAnswer<?> serviceAnswer, 
						MCFMessageConversionException mcfe) {

        TextMessage responseMessage = null;
        try {
            // Nothing else is built if the session cannot create the message; the method returns
            // null at once.
            responseMessage = session.createTextMessage();
        } catch (JMSException ex) {
            log.error("Failed to create TextMessage for FatalResponse", ex);
			return null;
        }
        
		FatalServiceResponse fatalServiceResponse = new FatalServiceResponse();
		fatalServiceResponse.setVersion(FATAL_SERVICE_RESPONSE_VERSION);
		
		FatalServiceResponseOutput fatalServiceResponseOutput = new FatalServiceResponseOutput();
		fatalServiceResponseOutput.setResult(false);		
		
		// mcfe must not be null, since it is dereferenced here without a check.
		MCFErrorCode mcfErrorCode = mcfe.getMCFErrorCode();

		if (mcfErrorCode != null) {
			fatalServiceResponseOutput.setErrorCode(mcfErrorCode.getErrorCode());
		}

		String errorMessage = mcfe.getMessage();

		if (errorMessage != null) {
			// Math.min keeps short texts whole: a 40-character message gives substring(0, 40), and
			// a 300-character one gives substring(0, 254).
			fatalServiceResponseOutput.setErrorText(errorMessage.substring(0, Math.min(
					errorMessage.length(), ERROR_TEXT_FIELD_LENGTH)));
		} else {
			fatalServiceResponseOutput.setErrorText(DEFAULT_ERROR_TEXT);
		}
		
        try {
			// Marking the reply as Response lets a synchronous caller find it:
			// MCFJmsTemplate.sendSync selects on JMSType equal to MessageType.Response. With the
			// Response type, MCFJmsTemplate.validate does not require a JMSReplyTo, so clearing it
			// does not block sending.
			responseMessage.setJMSType(MessageType.Response.toString());
			responseMessage.setJMSReplyTo(null);
			
			responseMessage.setStringProperty(MessagePropertyConstants.SERVICE_NAME, FATAL_SERVICE_RESPONSE_NAME);
			responseMessage.setStringProperty(MessagePropertyConstants.SERVICE_VERSION, FATAL_SERVICE_RESPONSE_VERSION);
			responseMessage.setStringProperty(MessagePropertyConstants.SERVICE_JAVA_PACKAGE, FATAL_SERVICE_RESPONSE_JAVA_PACKAGE);
	        
			if (mcfErrorCode != null) {
				responseMessage.setStringProperty(MessagePropertyConstants.SBUS_FATAL_ERROR_CODE, mcfErrorCode.getErrorCode());			
			}
		} catch (JMSException jmsException) {
			// A JMSException here skips any property calls still left in the block, such as the
			// fatal error code, but the method goes on and still serializes the reply.
			log.error("Failed to create FatalResponse", jmsException);
		}
			
		try {
			// The exception's context is passed to the serializer as the context for the JAXB
			// payload.
			String context = mcfe.getContext();

			// serviceAnswer must not be null: a null fails both instanceof tests and is
			// dereferenced in the last branch. JAXB payloads are serialized, XML payloads are
			// already strings, and any other payload uses toString, or "" when it is null.
			if (serviceAnswer instanceof ServiceResponseJaxb) {
				
				String payloadAsText = xmlProcessor.serialize(((ServiceResponseJaxb) serviceAnswer).getPayload(), null, context);
				fatalServiceResponseOutput.setTextFatalService(payloadAsText);
				
			} else if (serviceAnswer instanceof ServiceResponseXml) {
				
				fatalServiceResponseOutput.setTextFatalService(((ServiceResponseXml) serviceAnswer).getPayload());
				
			} else {
				Object payload = serviceAnswer.getPayload();
				
				if (payload != null) {
					fatalServiceResponseOutput.setTextFatalService(payload.toString());
				} else {
					fatalServiceResponseOutput.setTextFatalService("");
				}
			}
		} catch (XMLException xmlException) {
			// If serialization fails, textFatalService stays unset and the reply is still built
			// without the original payload.
			log.warn("Failed to serialize TextFatalService", xmlException);
		}
		
		fatalServiceResponse.setFatalServiceResponseOutput(fatalServiceResponseOutput);		
		
	    // Response
		return serializeResponse(responseMessage, fatalServiceResponse);
	}
	
	/**
	 * Builds the reply for an incoming request. It returns null when the SOAP check throws, when
	 * no reply address exists, when the message cannot be created, when building the SOAP fault
	 * fails, or when serialization fails.
	 */
	public TextMessage createFatalServiceResponse(Session session, Message incomingMessage, MCFMessageConversionException mcfe) {		
        TextMessage responseMessage = null;
        boolean isSoap = false;
        
        try {
			isSoap = MessagePropertyUtils.isSoapMessage(incomingMessage);
		} catch (JMSException e) {
	        log.error("Failed to create FatalResponse/Fault", e);
			return null;
		}
        
        // Plausichecks, falls JMSError auf dem jms-Transport geliefert werden soll
        try {
            // A reply needs either the JMSReplyTo header or the SBUS_JMSReplyTo property. With
            // neither set, no message is created and null is returned for SOAP and non-SOAP
            // requests alike; only the log text differs.
            if (incomingMessage.getJMSReplyTo() == null &&
            	incomingMessage.getStringProperty(MessagePropertyConstants.SBUS_JMS_REPLY_TO) == null)
			{
            	if (isSoap) {
					log.warn("Failed to send Fault to Requester: SBUS_JMS_REPLY_TO and JMSReplyTo not set");
	                return null;
            	} else {
					log.warn("Failed to send FatalResponse to Requester: SBUS_JMS_REPLY_TO and JMSReplyTo not set");
	                return null;
            	}
			} 
            
            // Output-Nachricht anlegen
            responseMessage = session.createTextMessage();
		} catch (JMSException jmsException) {
        	if (isSoap) {
                log.error("Failed to create Fault", jmsException);
        	} else {
                log.error("Failed to create FatalResponse", jmsException);
        	}

            return null;
		}
        
        // SOAP requesters get SOAP 1.2 fault text instead of fatalServiceResponse XML, and on this
        // path no SBUS service properties are set on the reply.
        if (isSoap) {
            // Fault
            try {
				createSoapFault(incomingMessage, responseMessage, mcfe);
			} catch (JMSException e) {
                log.error("Failed to create SoapFault", e);
				return null;
			} catch (SOAPException e) {
                log.error("Failed to create SoapFault", e);
				return null;
			} catch (JAXBException e) {
                log.error("Failed to create SoapFault", e);
				return null;
			}
        } else {
    		FatalServiceResponse fatalServiceResponse = new FatalServiceResponse();
    		fatalServiceResponse.setVersion(FATAL_SERVICE_RESPONSE_VERSION);
    		
    		FatalServiceResponseOutput fatalServiceResponseOutput = new FatalServiceResponseOutput();
    		fatalServiceResponseOutput.setResult(false);		
    		
    		MCFErrorCode mcfErrorCode = mcfe.getMCFErrorCode();

    		if (mcfErrorCode != null) {
    			fatalServiceResponseOutput.setErrorCode(mcfErrorCode.getErrorCode());
    		}

    		// Unlike the ServiceAnswer overload, the text comes from getLocalizedMessage; the same
    		// 254-character cut and the FatalError fallback apply.
    		String localizedError = mcfe.getLocalizedMessage();

    		if (localizedError != null) {
    			fatalServiceResponseOutput.setErrorText(localizedError.substring(0, Math.min(
    					localizedError.length(), ERROR_TEXT_FIELD_LENGTH)));
    		} else {
    			fatalServiceResponseOutput.setErrorText(DEFAULT_ERROR_TEXT);
    		}
    		
            // This path sets neither JMSType nor JMSReplyTo. A JMSException thrown while setting
            // properties also skips copying the request text.
            try {
    			responseMessage.setStringProperty(MessagePropertyConstants.SERVICE_NAME, FATAL_SERVICE_RESPONSE_NAME);
    			responseMessage.setStringProperty(MessagePropertyConstants.SERVICE_VERSION, FATAL_SERVICE_RESPONSE_VERSION);
    			responseMessage.setStringProperty(MessagePropertyConstants.SERVICE_JAVA_PACKAGE, FATAL_SERVICE_RESPONSE_JAVA_PACKAGE);
    	        if (mcfErrorCode != null) {
    	            responseMessage.setStringProperty(MessagePropertyConstants.SBUS_FATAL_ERROR_CODE, mcfErrorCode.getErrorCode());
    	        }
    	        
    	        // Payload Request als Text anhängen
    	        if (incomingMessage instanceof TextMessage) {
        			// Only TextMessage bodies are copied; for any other message type
        			// textFatalService stays unset.
        			fatalServiceResponseOutput.setTextFatalService(((TextMessage) incomingMessage).getText());
    	        }
    	        
    		} catch (JMSException jmsException) {
    			log.error("Failed to create FatalResponse", jmsException);
    		}
    		
    		fatalServiceResponse.setFatalServiceResponseOutput(fatalServiceResponseOutput);		
    		
    	    // FatalResponse
			responseMessage = serializeResponse(responseMessage, fatalServiceResponse);
        }
        
		return responseMessage;
	}

	/**
	 * Writes a SOAP 1.2 envelope holding one Receiver fault into the body of responseMessage. The
	 * reason text is the error code, or FatalError when there is none. The detail holds a
	 * TechnicalESBException with the code, the exception message and the incoming text. Every
	 * exception propagates to the caller, which then returns null.
	 */
	private void createSoapFault(Message incomingMessage, TextMessage responseMessage, MCFMessageConversionException mcfe) throws SOAPException, JAXBException, JMSException {
		
		MessageFactory factory = MessageFactory.newInstance("SOAP 1.2 Protocol");
		SOAPMessage message = factory.createMessage();

		SOAPPart soapPart = message.getSOAPPart();
		SOAPEnvelope envelope = soapPart.getEnvelope();
		SOAPBody body = envelope.getBody();
		SOAPFault soapFault = body.addFault();
		soapFault.setFaultCode(SOAPConstants.SOAP_RECEIVER_FAULT);
		// With no MCFErrorCode, errorCode is null: the reason becomes FatalError while the
		// detail's errorCode stays null.
		String errorCode = mcfe.getMCFErrorCode() != null ? mcfe.getMCFErrorCode().getErrorCode() : null;
		soapFault.addFaultReasonText(errorCode != null ? errorCode : DEFAULT_ERROR_TEXT, Locale.ENGLISH);

		Detail detail = soapFault.addDetail();

		ErrorDetailsType details = new ErrorDetailsType();
		details.setErrorCode(errorCode);
		details.setErrorMessage(mcfe.getMessage());
		
		if (incomingMessage instanceof TextMessage) {
			TextMessage textMessage = (TextMessage) incomingMessage;
			details.setErrorInformation("incoming message:" + textMessage.getText());
		}

		TechnicalESBException technicalESBException = new TechnicalESBException();
		technicalESBException.setErrorDetails(details);

		ObjectFactory of = new ObjectFactory();
		JAXBContext ctx = JAXBContext.newInstance(ESBExceptionUtils.PACKAGE);
		Marshaller marshaller = ctx.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		// Marshallers that do not support this property throw PropertyException, which is
		// swallowed, so the fault is still written with default namespace prefixes.
		try {
			marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper",
				new NamespacePrefixMapperImpl());
		} catch (PropertyException ex) {
	    }
		marshaller.marshal(of.createTechnicalESBException(technicalESBException), detail);

		message.saveChanges();
		message.setProperty(SOAPMessage.WRITE_XML_DECLARATION, "true");
		
		StringWriter writer = new StringWriter();		
		DocumentUtils.serialize(soapPart, writer);
		
		responseMessage.setText(writer.toString());
	}
	
   	/**
   	 * Wraps the response in its JAXBElement, serializes it with the fatalServiceResponse package
   	 * as context and stores the XML as the body. It returns the same message on success and null
   	 * on any JMS or XML failure, which the public methods pass on unchanged.
   	 */
   	private TextMessage serializeResponse(TextMessage message, FatalServiceResponse fatalServiceResponse) {
		net.elrelia.sbus.epsm_sbus_001.ObjectFactory of = new net.elrelia.sbus.epsm_sbus_001.ObjectFactory();
		JAXBElement<?> fatalServiceResponseOutXML = of.createFatalServiceResponse(fatalServiceResponse);

        String xmlString;
		try {
			xmlString = xmlProcessor.serialize(fatalServiceResponseOutXML, null, FATAL_SERVICE_RESPONSE_JAVA_PACKAGE);
			message.setText(xmlString);
			return message;
		} catch (JMSException jmsException) {
			log.error("Failed to create FatalResponse", jmsException);
        } catch (XMLException xmlException) {
        	log.error("Failed to create FatalResponse", xmlException);
		}
		return null;
    }
	
    /**
     * Injects the processor qualified as mcf2:default; both serializeResponse and the JAXB branch
     * of the ServiceAnswer overload rely on it.
     */
    @Autowired
    public void setDefaultXmlProcessor(@Qualifier("mcf2:default")
    					DefaultXmlProcessor xmlProcessor) {
		this.xmlProcessor = xmlProcessor;
	}
}
