/*
 * Unchecked exception that wraps a service response, which callers read back through the getter.
 */
package net.elrelia.mcf2.exception;

import net.elrelia.mcf2.exception.base.MCFException;
import net.elrelia.mcf2.model.ServiceResponse;

public class ResponseException extends MCFException
{
	private static final long serialVersionUID = 7920133793155703584L;

	private final ServiceResponse<?> serviceResponse;
	
	public ResponseException(ServiceResponse<?> serviceResponse)
	{
		// A null response is rejected with IllegalArgumentException, so the getter never returns
		// null.
		if (serviceResponse == null)
		{
			throw new IllegalArgumentException("null value not allowed for serviceResponse");
		}
		this.serviceResponse = serviceResponse;
	}

	public ServiceResponse<?> getServiceResponse() {
		return serviceResponse;
	}

}
