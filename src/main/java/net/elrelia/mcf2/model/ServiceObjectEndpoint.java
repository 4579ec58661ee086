package net.elrelia.mcf2.model;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import javax.jms.Message;
import javax.xml.bind.JAXBElement;

/**
 * Represents the initiating received message at the incoming endpoint.
 * 
 * 
 */
public interface ServiceObjectEndpoint<T> extends ServiceResponse<T> {

    /**
     * Both overloads answer this incoming message: one takes a JAXB payload, the other raw XML
     * with explicit service name and version.
     */
    ServiceResponse<JAXBElement<?>> createResponse(JAXBElement<?> payload);

    ServiceResponse<String> createResponse(String serviceName, String serviceVersion, String payload);

    /**
     * create EventTemplate out of this object.
     */
    ServiceEventTemplate createEventTemplate();

    /**
     * get payload of this object as xml-string. This might cause parsing the xml into java-object of the service.
     */
    String getXml();

    /**
     * get JMS MessageID of this object
     */
    String getMessageID();

    /**
     * get String property of service object
     */
    String getMessageProperty(String property) throws IllegalStateException;

    String getEventTo();

    String getServiceOriginator();

    long getDeliveryCount();

    long getTimeToLive();

    void setTimeToLive(long timeToLive);

    long getExpiration();

    /**
     * IllegalStateException is unchecked, so the throws clause is only a hint. Callers must be
     * ready for it here and in getMessageProperty.
     */
    Message getIncomingMessage() throws IllegalStateException;

    AppMonDetailsType getAppMonDetails();

}
