package net.elrelia.mcf2.model.internal;

import java.io.Serializable;

import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.model.ServiceEvent;
import net.elrelia.mcf2.model.ServiceEventTemplate;

/**
 * Implementiert ein Objekt, das die Daten enthält um ein Ereignis für einen
 * Empfänger zu erstellen.
 */
public class ServiceEventTemplateImpl implements ServiceEventTemplate,
		Serializable {

	/** UID */
	private static final long serialVersionUID = -8219240787778797862L;

	/** ServiceObject, auf dessen Daten die eigentlichen Aufrufe weitergereicht werden. */
	private ServiceObjectEndpointImpl<?> serviceObject;

	/**
	 * Initialisiert die Instanz.
	 * 
	 * @param serviceObject ServiceObject, auf dessen Daten die eigentlichen
	 *            Aufrufe weitergereicht werden.
	 */
	public ServiceEventTemplateImpl(ServiceObjectEndpointImpl<?> serviceObject) {

		// Not checked for null; a null object fails with NullPointerException on the first
		// delegated call.
		this.serviceObject = serviceObject;
	}

	/* @see net.elrelia.mcf2.model.ServiceEventTemplate#createEvent(javax.xml.bind.JAXBElement) */
	public ServiceEvent<JAXBElement<?>> createEvent(JAXBElement<?> answer) {

		// Delegates so that callers can create events without access to the rest of the endpoint
		// object.
		return serviceObject.createEvent(answer);
	}

	/* @see net.elrelia.mcf2.model.ServiceEventTemplate#createEvent(String, String, String) */
	public ServiceEvent<String> createEvent(
			String serviceName, String serviceVersion, String xml) {

		return serviceObject.createEvent(serviceName, serviceVersion, xml);
	}

	/* @see net.elrelia.mcf2.model.ServiceEventTemplate#getCorrelationID() */
	public String getCorrelationID() {
	
		// Read from the wrapped object on every call, so later changes to it show up here.
		return serviceObject.getCorrelationID();
	}

    /* @see net.elrelia.mcf2.model.ServiceEventTemplate#getEventTo() */
	public String getEventTo() {
		
		return serviceObject.getEventTo();
	}
}
