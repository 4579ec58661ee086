package net.elrelia.mcf2.model;

import javax.xml.bind.JAXBElement;

/**
 * Represents an template for creating an {@link ServiceEvent}.
 */
public interface ServiceEventTemplate {

    /**
     * create event out of this template.
     * 
     * @param jaxBPayload
     */
    ServiceEvent<JAXBElement<?>> createEvent(JAXBElement<?> jaxBPayload);

    /**
     * create event out of this template.
     * 
     * @param serviceName
     * @param serviceVersion
     * @param xmlPayload
     */
    ServiceEvent<String> createEvent(String serviceName, String serviceVersion, String xmlPayload);

    /**
     * Read-only: the template exposes its correlation ID and event target but has no setters.
     */
    String getCorrelationID();

    String getEventTo();

}
