package net.elrelia.mcf2.model.impl;

import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.model.ServiceEvent;

/**
 * Jaxb-Implementierung für die Bereitstellung von Ereignis-Daten durch einen
 * Dienst. Dafür wird eine JAXB-Payload verwendet (ServiceEvent&lt;JAXBElement&lt;?&gt;&gt;).
 */
public class ServiceEventJaxb extends ServiceResponseJaxb implements ServiceEvent<JAXBElement<?>> {

	// ***** Konstanten ******************************************************
	
	/** UID */
	private static final long serialVersionUID = 1217888426234544233L;


	// ***** Member **********************************************************

	/** SBUS-Korrelations-ID */
	private String correlationID; 
	
	
	// ***** Konstruktoren ***************************************************
	
	/**
	 * Erzeugt eine Instanz mit JAXB-Payload.
	 * 
	 * @param jaxbPayload Payload.
	 */
	public ServiceEventJaxb(JAXBElement<?> jaxbPayload) {
		
		// The superclass rejects a null payload with IllegalArgumentException before this
		// constructor body runs.
		super(jaxbPayload);
	}


	// ***** Öffentliche Methoden ********************************************
	
	/** @see #setCorrelationID(String) */
	public String getCorrelationID() {
		// Null until setCorrelationID is called; nothing derives a default from the payload.
		return correlationID;
	}

	/**
	 * Setzt die SBUS-Korrelations-ID. Wenn das Ereignis durch einen konkreten
	 * Dienstaufruf ausgelöst wurde, sollte diese die Korrelations-ID des
	 * Dienstaufrufs sein, z.B. aus dem ServiceRequest.
	 * 
	 * @param correlationID Korrelations-ID.
	 */
	public void setCorrelationID(String correlationID) {
		
		// Stored as given, including null; no format or uniqueness check is made here.
		this.correlationID = correlationID;
	}
}
