/*
 * Reads and copies JMS message properties for SOAP-over-JMS handling. copySbusProperties forwards
 * properties with the SBUS prefix from one message to another. getSoapAction and isSoapMessage
 * inspect SOAP-related properties on a single message.
 */
package com.ixvoza.mcf2.ws.utils;

import java.util.Enumeration;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;

import net.elrelia.mcf2.model.MessagePropertyConstants;

import org.springframework.util.StringUtils;

public abstract class MessagePropertyUtils {
	public static void copySbusProperties(List<String> sbusPropertiesToIgnore, Message in, Message out) throws JMSException {
		Enumeration<String> propertyNames = in.getPropertyNames();
		if (propertyNames != null) {
			while (propertyNames.hasMoreElements()) {
				String propertyName = propertyNames.nextElement();
				// The prefix match is case-sensitive. Names without the prefix are never copied,
				// even if they are absent from the ignore list.
				if (propertyName.startsWith("SBUS")) {
					if (sbusPropertiesToIgnore != null && sbusPropertiesToIgnore.contains(propertyName)) {
						continue;
					}

					Object propertyValue = in.getObjectProperty(propertyName);
					// Null values are skipped, so out keeps any value it already had under that
					// name.
					if(propertyValue != null){
						out.setObjectProperty(propertyName, propertyValue);
					}
				}
			}
		}
	}

	/**
	 * A null ignore list means every property with the SBUS prefix is copied.
	 */
	public static void copySbusProperties(Message in, Message out) throws JMSException {
		copySbusProperties(null, in, out);
	}

	/**
	 * Checks SOAPJMS_soapAction, then SOAPAction, then the service-name property, and returns the
	 * first one with non-whitespace text. For example, a blank SOAPJMS_soapAction falls through to
	 * SOAPAction. Returns null if none qualifies.
	 */
	public static String getSoapAction(Message message) throws JMSException {
		String soapAction = message.getStringProperty("SOAPJMS_soapAction");
		if (StringUtils.hasText(soapAction)) {
			return soapAction;
		}

		soapAction = message.getStringProperty("SOAPAction");
		if (StringUtils.hasText(soapAction)) {
			return soapAction;
		}

		soapAction = message.getStringProperty(MessagePropertyConstants.SERVICE_NAME);
		if (StringUtils.hasText(soapAction)) {
			return soapAction;
		}

		return null;
	}

	/**
	 * Only presence matters here, so an empty SOAPAction string still marks the message as SOAP,
	 * unlike the text check in getSoapAction.
	 */
	public static boolean isSoapMessage(Message message) throws JMSException {
		if (message.getStringProperty("SOAPJMS_soapAction") != null
				|| message.getStringProperty("SOAPAction") != null
				|| message.getStringProperty("SOAPJMS_contentType") != null) {
			return true;
		}

		return false;
	}
}
