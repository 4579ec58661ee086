/*
 * Prepares an outgoing JMS request before it is sent onto the bus. It marks the message as a
 * Request with the SOAP flag and copies correlation and application-monitoring fields from the
 * current ServiceRequestSoap. It derives the SOAP action, target service and service name from the
 * SOAPJMS_contentType property, and signs the message when the operation is configured as secure.
 * The steps run in one fixed sequence inside postProcessMessage, and any step whose input is
 * missing is skipped without raising an error.
 */
package com.ixvoza.mcf2.ws.soap;

import com.ixvoza.mcf2.ws.model.impl.ServiceRequestSoap;
import com.ixvoza.mcf2.ws.security.WsSecurityManager;
import com.ixvoza.mcf2.ws.security.WsSecurityUtils;
import com.ixvoza.mcf2.ws.tools.McfWebServiceTemplate;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import javax.jms.JMSException;
import javax.jms.Message;

import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.sender.MessageType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.NestedRuntimeException;
import org.springframework.jms.core.MessagePostProcessor;
import org.springframework.util.StringUtils;

/**
 * Process Request message sent into SB
 */
public class SoapRequestMessagePostProcessor implements MessagePostProcessor
{
	/**
	 * The search key includes the opening quote, so the extracted value starts right after it and
	 * ends at the next quote.
	 */
	private static final String PARAMETER_ACTION = "action=\"";
	private static final int PARAMETER_ACTION_LEN = PARAMETER_ACTION.length();

	private static final long serialVersionUID = 6605444169734036329L;

	/** logger */
	private static final Log log = LogFactory.getLog(SoapRequestMessagePostProcessor.class);

	/**
	 * Optional; when no WsSecurityManager bean exists, the signing step is never attempted.
	 */
	@Autowired(required = false)
	private WsSecurityManager securityManager;

	/**
	 * {@inheritDoc} Special processing for SB request messages
	 * 
	 * @throws JMSException
	 */
	@Override
	public Message postProcessMessage(Message message) throws JMSException
	{
		message.setJMSType(MessageType.Request.toString());

		// Static accessor. A null result skips the correlation, monitoring and signing steps,
		// while the type, SOAP flag and action steps still run.
		ServiceRequestSoap<?> serviceRequestSoap = McfWebServiceTemplate.getServiceRequestSoap();
		
		if (serviceRequestSoap != null) {
			String sbusCorrelationID = serviceRequestSoap.getSbusCorrelationID();
			if (StringUtils.hasText(sbusCorrelationID)) {
				message.setStringProperty(MessagePropertyConstants.SBUS_CORRELATION_ID, sbusCorrelationID);
			}

			AppMonDetailsType appMon = serviceRequestSoap.getAppMonDetails();
			if (appMon != null) {
				message.setStringProperty("EAI_BPID", appMon.getBpId());
				message.setStringProperty("EAI_BPName", appMon.getBpName());
				message.setStringProperty("EAI_BOID", appMon.getBoId());
				message.setStringProperty("EAI_CallingApp", appMon.getCallingApp());
				message.setStringProperty("EAI_Initiator", appMon.getInitiator());
			}
		}

		message.setStringProperty(MessagePropertyConstants.SBUS_SOAP, MessagePropertyConstants.SBUS_SOAP_TRUE);

		/*
		 * The SOAP action is taken from the quoted "action" parameter of the
		 * JMS-message property SOAPJMS_contentType.
		 */
		String contentType = message.getStringProperty("SOAPJMS_contentType");
		if (contentType != null) {
			int pos = contentType.indexOf(PARAMETER_ACTION); //if 'action=' parameter is missing then -1 == pos 
			if (pos != -1) {
				// Example: for text/xml; action="/Svc/op" the remainder after the key is /Svc/op"
				// and the text before the next quote, /Svc/op, becomes the action. Without a
				// closing quote no action property is set and nothing is logged.
				String substr = contentType.substring(pos + PARAMETER_ACTION_LEN);
				int endpos = substr.indexOf('"');
				if (endpos != -1) {
					String action = substr.substring(0, endpos);
					message.setStringProperty("SOAPJMS_soapAction", action);
					message.setStringProperty("SOAPAction", action);
					if (action.length() > 1) {
						// The target service is the text from index 1 up to the next slash found
						// from index 1, so /Svc/op gives Svc. An action with no later slash sets
						// no target service.
						pos = action.indexOf("/", 1);
						if (pos != -1) {
							message.setStringProperty(MessagePropertyConstants.SOAPJMS_TARGET_SERVICE,
									action.substring(1, pos));
						}
					}

					message.setStringProperty(MessagePropertyConstants.SERVICE_NAME, action);
					message.setStringProperty(MessagePropertyConstants.SERVICE_NAME_ORIG, action);
				}
			} else {
				//"action" parameter not present
				log.warn("\"action\" parameter not found in property SOAPJMS_contentType");
			}
		} else {
			//SOAPJMS_contentType property not set
			log.warn("Property SOAPJMS_contentType not found.");
		}

		if (securityManager != null && serviceRequestSoap != null) {
			String operationName = serviceRequestSoap.getOperationName();
			if (StringUtils.hasText(operationName)
					&& securityManager.isSecureOperation(operationName)) {
				// sign message
				try {
					String username = securityManager.getEndpointName(); 
					String password = securityManager.getClientPassword(operationName);

					// A NestedRuntimeException from signing is only logged, so the message
					// continues unsigned.
					WsSecurityUtils.signMessage(username, password, message);
					
					if (log.isDebugEnabled())
						log.debug("message signed with " + username);
				} catch (NestedRuntimeException ex) {
					log.warn("failed to sign message", ex);
				}
			}
		}

		return message;
	}
}
