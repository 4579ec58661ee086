package net.elrelia.mcf2.model.impl;

import net.elrelia.mcf2.model.internal.ServiceResponseBase;

/**
 * XML-Implementierung für die Bereitstellung von Nutzdaten durch einen
 * Dienst. Dafür wird eine XML-Payload verwendet (ServiceResponse&lt;String&gt;).
 */
public class ServiceResponseXml extends ServiceResponseBase<String> {
	 
	/** Payload. */
	private String xmlPayload;

	/**
	 * Erzeugt eine XML-Antwort für den ServiceClient.
	 * 
	 * @param serviceName Name des Dienstes.
	 * @param serviceVersion Version des Dienstes.
	 * @param xmlPayload XML-Payload.
	 */
	public ServiceResponseXml(String serviceName, String serviceVersion, String xmlPayload) {
	
		super(serviceName, serviceVersion);
		
		// Only null is rejected; unlike ServiceRequestXml, an empty payload is accepted.
		if (xmlPayload == null)
			throw new IllegalArgumentException("XML is null.");
		
		this.xmlPayload = xmlPayload;
	}

	@Override
	public String getPayload() {
		
		// Never null, because of the constructor check.
		return xmlPayload;
	}
}
