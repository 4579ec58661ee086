package net.elrelia.mcf2.model.internal;

import net.elrelia.mcf2.model.ServiceConfig;

/**
 * Defines the FallbackRegistry-Interface.
 */
public interface FallbackRegistry {

	/**
	 * @param serviceName Der Name des gesuchten Dienstes.
	 * @return der ServiceConfig für den gesuchten Dienst.
	 */
	ServiceConfig getService(String serviceName);
}
