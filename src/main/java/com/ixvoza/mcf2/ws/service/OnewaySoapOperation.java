/*
 * Contract for a SOAP operation that takes a typed request and sends back no response.
 */
package com.ixvoza.mcf2.ws.service;

import net.elrelia.mcf2.model.ServiceObjectEndpoint;

/**
 *
 * SOAP operation without response
 */
public interface OnewaySoapOperation<REQ> extends GenericSoapOperation {
	public void invoke(ServiceObjectEndpoint<REQ> service);
}
