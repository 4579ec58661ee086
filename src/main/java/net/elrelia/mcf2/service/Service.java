/*
 * Single-method contract for services that turn an endpoint object into a response.
 */
package net.elrelia.mcf2.service;

import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;

public interface Service {
	public ServiceResponse<?> execute(ServiceObjectEndpoint<?> serviceObject);
}
