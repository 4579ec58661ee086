/*
 * Looks up a GenericSoapOperation by operation name and a Spring OXM Marshaller by marshaller
 * name.
 */
package com.ixvoza.mcf2.ws.model.internal;

import com.ixvoza.mcf2.ws.service.GenericSoapOperation;

import org.springframework.oxm.Marshaller;

public interface SoapFallbackRegistry {
	
	GenericSoapOperation getSoapOperation(String operationName);
	
	Marshaller getMarshaller(String marshallerName);

}
