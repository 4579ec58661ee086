/*
 * Endpoint model for an incoming JMS text message that exposes the superclass's XML string as its
 * payload.
 */
package net.elrelia.mcf2.model.internal;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class ServiceObjectEndpointXmlImpl extends ServiceObjectEndpointImpl<String> {

    private static final long serialVersionUID = -687865247801132599L;

    public ServiceObjectEndpointXmlImpl(TextMessage incomingMessage) throws JMSException {
        super(incomingMessage);
    }

    public String getPayload() {
        return getXml();
    }

    @Deprecated
    public AppMonDetailsType getAppMonDetails() {
        // This variant always throws here, so callers cannot get app-mon details from a plain
        // text-message endpoint.
        throw new UnsupportedOperationException("SOAP over JMS only");
    }
}
