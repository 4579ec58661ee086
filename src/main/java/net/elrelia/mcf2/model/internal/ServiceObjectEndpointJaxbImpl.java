/*
 * Ties the endpoint service object to a JAXB payload. The constructor passes the incoming
 * TextMessage and the already-unmarshalled element to the base class, which checks both and copies
 * the message data. getPayload then returns that element through getJaxb.
 */
package net.elrelia.mcf2.model.internal;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBElement;

/**
 * Jaxb-Implementierung für das Endpoint-Serviceobjekt. Dafür wird eine
 * JAXB-Payload verwendet (ServiceObjectEndpoint&lt;JAXBElement&lt;?&gt;&gt;).
 */
public class ServiceObjectEndpointJaxbImpl extends ServiceObjectEndpointImpl<JAXBElement<?>> {

	// ***** Konstanten ******************************************************

	/** Serial Version UID */
	private static final long serialVersionUID = 7629410625035789282L;
	

	// ***** Konstruktoren ***************************************************

	/**
	 * @see net.elrelia.mcf2.model.internal.ServiceObjectEndpointImpl#ServiceObjectEndpointImpl(TextMessage, JAXBElement) 
	 */
	public ServiceObjectEndpointJaxbImpl(
			TextMessage incomingMessage, JAXBElement<?> jaxbPayload) throws JMSException {
		
		// The base throws IllegalArgumentException for a null payload or an empty message text,
		// and JMSException if reading the message fails.
		super(incomingMessage, jaxbPayload);
	}

	@Override
	public JAXBElement<?> getPayload() {
		
		// getJaxb throws IllegalStateException when the transient payload is null, as it is after
		// deserialization.
		return getJaxb();
	}

	/**
	 * This always throws, so this type never supplies monitoring details.
	 */
	@Deprecated
	@Override
	public AppMonDetailsType getAppMonDetails() {
		
		// Nur für SOAP-over-JMS
		throw new UnsupportedOperationException("SOAP over JMS only");
	}
}
