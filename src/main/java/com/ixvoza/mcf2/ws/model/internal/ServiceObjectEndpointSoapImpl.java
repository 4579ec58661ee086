package com.ixvoza.mcf2.ws.model.internal;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.model.internal.ServiceObjectEndpointImpl;

import org.springframework.util.StringUtils;

/**
 * Extends ServiceObjectEndpointImpl to support SOAP request payload.
 */
public class ServiceObjectEndpointSoapImpl extends
		ServiceObjectEndpointImpl<Object> {

	private static final long serialVersionUID = 1219447102480192348L;

	private Object payload;

	private AppMonDetailsType appMonDetails;

	/**
	 * 
	 * @param incomingMessage
	 * @see net.elrelia.mcf2.model.internal.ServiceObjectEndpointImpl
	 * @param payload
	 *            SOAP request message in java object representation
	 * @throws JMSException
	 */
	public ServiceObjectEndpointSoapImpl(TextMessage incomingMessage,
			Object payload) throws JMSException {
		// The superclass has to take in the incoming message first, because the fallback below
		// reads getMessageID().
		super(incomingMessage);
		this.payload = payload;
		String sbusCorrelationID = incomingMessage
				.getStringProperty(MessagePropertyConstants.SBUS_CORRELATION_ID);
		// A missing or blank SBUS correlation ID is replaced by the message ID. The correlation ID
		// is then only blank when the message ID is too.
		if (StringUtils.hasText(sbusCorrelationID)) {
			setSbusCorrelationID(sbusCorrelationID);
		} else {
			setSbusCorrelationID(getMessageID());
		}
	}

	/**
	 * Minimum constructor with AppMonDetails
	 * 
	 * @param incomingMessage
	 * @param payload
	 * @param appMonDetails
	 * @throws JMSException
	 */
	public ServiceObjectEndpointSoapImpl(TextMessage incomingMessage,
			Object payload, AppMonDetailsType appMonDetails)
			throws JMSException {
		this(incomingMessage, payload);
		// The two-argument constructor leaves appMonDetails null.
		this.appMonDetails = appMonDetails;
	}

	/**
	 * @return the payload SOAP request message in java object representation
	 */
	public Object getPayload() {
		return payload;
	}

	/**
	 * @return the appMonDetails
	 */
	public AppMonDetailsType getAppMonDetails() {
		return appMonDetails;
	}

}
