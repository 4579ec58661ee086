package net.elrelia.mcf2.model;

import java.io.Serializable;

import net.elrelia.mcf2.service.Service;

/**
 * Configs are compared through isIdentical, not equals; ServiceConfigXml, for one, compares only
 * some of its fields.
 */
public interface ServiceConfig extends Serializable {
    /**
     * get Name of this service. Service name must be unique per origin.
     */
    String getServiceName();

    /**
     * get endpoint service (if service is provided as Spring bean) or null (if service is provided as XML config).
     */
    Service getServiceImpl();

    /**
     * check if other ServiceConfig is identical with this service
     * 
     * @throws NullPointerException
     */
    boolean isIdentical(ServiceConfig otherService) throws NullPointerException;

}
