/*
 * Rejects every request it receives: invoke ignores the message context and always throws a
 * TechnicalException carrying the SOAP_ACTION_UNKNOWN error code and the fixed message below.
 */
package com.ixvoza.mcf2.ws.tools;

import com.ixvoza.mcf2.ws.exception.TechnicalException;

import net.elrelia.mcf2.exception.base.MCFErrorCode;

import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.MessageEndpoint;

public class UnknownSoapActionFallbackServiceImpl implements MessageEndpoint {

    public static final String SOAP_ACTION_UNKNOWN_ERROR_MESSAGE = "The requested SoapAction is not configured";
    
    public void invoke(MessageContext messageContext) throws Exception {
        throw new TechnicalException(MCFErrorCode.SOAP_ACTION_UNKNOWN.getErrorCode(), SOAP_ACTION_UNKNOWN_ERROR_MESSAGE);
    }

}
