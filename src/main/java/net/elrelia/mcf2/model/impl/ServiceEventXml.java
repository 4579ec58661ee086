package net.elrelia.mcf2.model.impl;

import net.elrelia.mcf2.model.ServiceEvent;

/**
 * XML-Implementierung für die Bereitstellung von Ereignis-Daten durch einen
 * Dienst. Dafür wird eine XML-Payload verwendet (ServiceEvent&lt;String&gt;).
 */
public class ServiceEventXml extends ServiceResponseXml implements ServiceEvent<String> {

	// ***** Konstanten ******************************************************
	
	/** UID */
	private static final long serialVersionUID = -3209557791754257818L;


	// ***** Member **********************************************************

	/** SBUS-Korrelations-ID */
	private String correlationID; 
	
	
	// ***** Konstruktoren ***************************************************
	
	/**
	 * Erzeugt eine Instanz mit XML-Payload.
	 * 
	 * @param serviceName Name des Dienstes.
	 * @param serviceVersion Version des Dienstes.
	 * @param xmlPayload XML-Payload.
	 */
	public ServiceEventXml(String serviceName, String serviceVersion, String xmlPayload) {
		
		// The superclass rejects a null XML payload with IllegalArgumentException; an empty string
		// is accepted.
		super(serviceName, serviceVersion, xmlPayload);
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
