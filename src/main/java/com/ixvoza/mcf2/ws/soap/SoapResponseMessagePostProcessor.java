/*
 * Marks an outgoing JMS message as a Response, sets the SOAP flag and clears the SOAP action
 * before it is sent onto the bus.
 */
package com.ixvoza.mcf2.ws.soap;

import javax.jms.JMSException;
import javax.jms.Message;

import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.sender.MessageType;

import org.springframework.jms.core.MessagePostProcessor;

/**
 * Process Response message sent into SB
 */
public class SoapResponseMessagePostProcessor implements MessagePostProcessor
{
	private static final long serialVersionUID = 6605444169734036329L;

	/**
	 * {@inheritDoc} Special processing for SB response messages
	 * 
	 * @throws JMSException
	 */
	@Override
	public Message postProcessMessage(Message message) throws JMSException
	{
		message.setJMSType(MessageType.Response.toString());

		message.setStringProperty(MessagePropertyConstants.SBUS_SOAP, MessagePropertyConstants.SBUS_SOAP_TRUE);
		// An empty action has no text under StringUtils.hasText, which is the case where
		// McfEndpointMapping checks JMSType for its Response fallback.
		message.setStringProperty("SOAPJMS_soapAction", "");

		return message;
	}
}
