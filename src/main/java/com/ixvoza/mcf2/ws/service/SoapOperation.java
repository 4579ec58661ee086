/*
 * Contract for a request-response SOAP operation: it receives the typed request in a
 * ServiceObjectEndpoint and returns a ServiceResponse, signalling failure through the checked or
 * unchecked functional and technical exceptions that McfEndpointExceptionResolver turns into SOAP
 * faults.
 */
package com.ixvoza.mcf2.ws.service;

import com.ixvoza.mcf2.ws.exception.FunctionalException;
import com.ixvoza.mcf2.ws.exception.FunctionalRuntimeException;
import com.ixvoza.mcf2.ws.exception.TechnicalException;
import com.ixvoza.mcf2.ws.exception.TechnicalRuntimeException;

import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;

/**
 *
 * SOAP request - response operation
 */
public interface SoapOperation<REQ, RES> extends GenericSoapOperation {
	public ServiceResponse<RES> invoke(
			ServiceObjectEndpoint<REQ> service) throws FunctionalException, TechnicalException,
			FunctionalRuntimeException, TechnicalRuntimeException;
}
