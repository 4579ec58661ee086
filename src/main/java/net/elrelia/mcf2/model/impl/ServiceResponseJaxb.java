package net.elrelia.mcf2.model.impl;

import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.model.internal.ServiceResponseBase;

/**
 * Jaxb-Implementierung für die Bereitstellung von Nutzdaten durch einen
 * Dienst. Dafür wird eine JAXB-Payload verwendet (ServiceResponse&lt;JAXBElement&lt;?&gt;&gt;).
 */
public class ServiceResponseJaxb extends ServiceResponseBase<JAXBElement<?>> {
	 
	/** JAXBElement */
	private JAXBElement<?> payload;

	/**
	 * Erzeugt eine Antwort für den ServiceClient mit einem JAXBElement-Payload.
	 * 
	 * @param jaxbPayload JAXB-Payload.
	 */
	public ServiceResponseJaxb(JAXBElement<?> jaxbPayload) {
		
		// A null payload is rejected here, so this class's getPayload never returns null.
		if (jaxbPayload == null)
			throw new IllegalArgumentException("Payload is null.");
		
		payload = jaxbPayload;
	}

	@Override
	public JAXBElement<?> getPayload() {
		
		// Returns the same element passed in, so changes to it are visible to every holder.
		return payload;
	}
}
