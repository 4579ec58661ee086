/*
 * Turns exceptions thrown by SOAP endpoints into SOAP faults whose detail holds a JAXB-marshalled
 * technical or functional ESB exception. resolveException first picks the fault payload by
 * exception type, or returns false when no fault should or can be sent. It then writes a server
 * fault carrying the payload's error message into the response. Finally it reports the fault to
 * MCFMessageListenerAdapter with a monitoring error code.
 */
package com.ixvoza.mcf2.ws.tools;

import com.ixvoza.mcf2.ws.exception.FunctionalException;
import com.ixvoza.mcf2.ws.exception.FunctionalRuntimeException;
import com.ixvoza.mcf2.ws.exception.SoapException;
import com.ixvoza.mcf2.ws.exception.TechnicalException;
import com.ixvoza.mcf2.ws.exception.TechnicalRuntimeException;
import com.ixvoza.mcf2.ws.utils.ESBExceptionUtils;

import de.vodafone.esb.schema.common.basetypes_esb_001.ESBException;
import de.vodafone.esb.schema.common.basetypes_esb_001.ErrorDetailsType;
import de.vodafone.esb.schema.common.basetypes_esb_001.FunctionalESBException;
import de.vodafone.esb.schema.common.basetypes_esb_001.ObjectFactory;
import de.vodafone.esb.schema.common.basetypes_esb_001.TechnicalESBException;

import java.util.Locale;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Result;

import net.elrelia.mcf2.exception.RetryException;
import net.elrelia.mcf2.exception.base.MCFErrorCode;
import net.elrelia.mcf2.listener.MCFMessageListenerAdapter;
import net.elrelia.mcf2.sender.MessageType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointExceptionResolver;
import org.springframework.ws.soap.SoapBody;
import org.springframework.ws.soap.SoapFault;
import org.springframework.ws.soap.SoapFaultDetail;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessage;
import org.springframework.xml.XmlException;

/**
 * common exception resolver for all endpoints
 */
public class McfEndpointExceptionResolver implements EndpointExceptionResolver
{
	/** logger */
	private static final Log log = LogFactory.getLog(McfEndpointExceptionResolver.class);

	/**
	 * Package of the ESB exception types, used as the JAXB context path when marshalling the fault
	 * detail.
	 */
	private static final String JAXB_CONTEXT = ESBExceptionUtils.PACKAGE;

	public boolean resolveException(MessageContext messageContext, Object endpoint, Exception ex)
	{
		log.info("exception = " + ex.getClass().getName() + ", endpoint = " + endpoint);

		String appMonLogError = null;
		
		Object o;

		// These four types are cast to SoapException and their fault info to ESBException. Only
		// the technical ones supply an error code for monitoring, so functional faults signal
		// null.
		if (ex instanceof TechnicalException || ex instanceof TechnicalRuntimeException
				|| ex instanceof FunctionalException || ex instanceof FunctionalRuntimeException) {
			SoapException soapException = (SoapException) ex;
			o = soapException.getFaultInfo();
			if (ex instanceof TechnicalException || ex instanceof TechnicalRuntimeException) {
				    ErrorDetailsType details = ((ESBException) o).getErrorDetails();
				    if (details != null) {
					  	appMonLogError = details.getErrorCode();
				    }
			}
		} else if (ex instanceof XmlException) {
			// XML problems get a newly built technical exception with the SOAP_XML_PROBLEM code
			// and the exception text as its message.
			o = ESBExceptionUtils.createTechnicalESBException(MCFErrorCode.SOAP_XML_PROBLEM.getErrorCode(),
					ex.toString());
			appMonLogError = MCFErrorCode.SOAP_XML_PROBLEM.getErrorCode();
		} else if (ex instanceof RetryException) {
			// Returning false leaves the RetryException unresolved, so no fault is written.
			log.info("No fault necessary for RetryException: " + ex);
			return false;
		} else {
			// Any other exception is never turned into a fault. If the request came in as a
			// Response (a single JMSType MIME header), only an info line is logged; otherwise an
			// error is logged, with the stack trace only when debug logging is on.
			SoapMessage request = (SoapMessage) messageContext.getRequest();
			if (request instanceof SaajSoapMessage) {
				SOAPMessage saajSoapMessage = ((SaajSoapMessage) request).getSaajMessage();
				MimeHeaders mimeHeaders = saajSoapMessage.getMimeHeaders();

				String[] headers = mimeHeaders.getHeader("JMSType");
				if (headers != null && headers.length == 1) {
					String jmstype = headers[0];
					if (MessageType.Response.toString().equals(jmstype)) {
						//In case of MessageType.Response we can not reply
						log.info("No fault possible for Response: " + ex);
						return false;
					}
				}
			}

			if (log.isDebugEnabled()) {
				log.error("Can not handle unknown exception: " + ex, ex);
			} else {
				log.error("Can not handle unknown exception: " + ex);
			}
			return false;
		}

		SoapMessage response = (SoapMessage) messageContext.getResponse();
		SoapBody soapBody = response.getSoapBody();

		// The fault string falls back to "Fault" when the payload has no error details or a null
		// error message.
		String message = "Fault";
		ErrorDetailsType details = ((ESBException) o).getErrorDetails();
		if (details != null) {
			message = details.getErrorMessage();
			if (message == null) {
				message = "Fault";
			}
		}
		
		SoapFault soapFault = soapBody.addServerOrReceiverFault(message, Locale.ENGLISH);
		SoapFaultDetail faultDetail = soapFault.addFaultDetail();
		Result result = faultDetail.getResult();

		ObjectFactory of = new ObjectFactory();

		try {
			// A new JAXBContext is built for every fault. A failure here or in marshalling returns
			// false after the fault element has already been added to the body.
			JAXBContext ctx = JAXBContext.newInstance(JAXB_CONTEXT);

			Marshaller marshaller = ctx.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			try {
				marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new NamespacePrefixMapperImpl());
			} catch (PropertyException ignore) {
				// ignored if the JAXB implementation does not support the prefix mapper
			}
			
			// A payload of neither subtype leaves the detail element empty, but the method still
			// returns true.
			if (o instanceof TechnicalESBException) {
				marshaller.marshal(of.createTechnicalESBException((TechnicalESBException) o),
						result);
			} else if (o instanceof FunctionalESBException) {
				marshaller.marshal(of.createFunctionalESBException((FunctionalESBException) o),
						result);
			}
		} catch (JAXBException e) {
			log.error("resolveException failed", e);
			return false;
		}
		
		// Reached only after the detail step. appMonLogError is null for functional exceptions.
		MCFMessageListenerAdapter.signalFault(appMonLogError);

		// True tells the caller that the exception was resolved into the fault now held in the
		// response.
		return true;
	}

}
