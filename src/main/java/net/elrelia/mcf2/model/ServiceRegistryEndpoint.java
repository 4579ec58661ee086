/*
 * Registry for endpoints, where every registered config must carry a service implementation.
 * Configs arrive either through setServiceConfigs, which rejects any config without an
 * implementation, or through setServices, which builds configs from EndpointService annotations;
 * both pass the result to the parent's setServiceConfigs. After injection, init fails when
 * internalRegistry is empty and otherwise calls initDone and then callInitCallback. Log output
 * from init goes through getLogger, which returns this class's logger.
 */
package net.elrelia.mcf2.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.PostConstruct;

import net.elrelia.mcf2.model.internal.ServiceRegistry;
import net.elrelia.mcf2.service.EndpointService;
import net.elrelia.mcf2.service.Service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link ServiceRegistry} for endpoints.
 * 
 * Allowed member names: services or serviceConfigs
 */
public class ServiceRegistryEndpoint extends ServiceRegistry {
    private static final long serialVersionUID = -328371848742799216L;

    private static final Log log = LogFactory.getLog(ServiceRegistryEndpoint.class);

    @PostConstruct
    public void init() {
        // An empty registry stops bean initialisation with an IllegalStateException, so initDone
        // and the callback never run.
        if (internalRegistry.isEmpty()) {
            getLogger().error("No ServiceConfig found in " + getClass().getSimpleName());
            throw new IllegalStateException("No ServiceConfig found in " + getClass().getSimpleName());
        }

        initDone();
        callInitCallback();
    }

    @Override
    public void setServiceConfigs(Collection<ServiceConfig> serviceConfigs) {
        // The whole collection is checked before anything is passed on, so one config without an
        // implementation rejects the entire batch.
        for (ServiceConfig service : serviceConfigs) {
            if (service.getServiceImpl() == null) {
                log.error("ServiceRegistryEndpoint: service \"" + service.getServiceName() + "\" has no ServiceImpl.");
                throw new IllegalStateException("ServiceRegistryEndpoint: service \"" + service.getServiceName()
                        + "\" has no ServiceImpl.");
            }
        }
        super.setServiceConfigs(serviceConfigs);
    }

    // Builds a ServiceConfig per service name of each Service;
    // serviceName from EndpointService annotation is taken
    public void setServices(Collection<Service> serviceList) {
        Collection<ServiceConfig> serviceConfigs = new ArrayList<ServiceConfig>();

        for (Service service : serviceList) {
            // Check EndpointService annotation
            EndpointService endpointService = service.getClass().getAnnotation(EndpointService.class);
            if (endpointService == null) {
                throw new IllegalArgumentException("Service has no EndpointService annotation");
            }
            // Exactly one name uses the annotation constructor. Several names give one config per
            // name, all sharing the same schema, context and implementation; for example {"a",
            // "b"} gives two configs. An empty name array adds nothing for that service.
            if (endpointService.serviceName().length == 1) {
                serviceConfigs.add(new ServiceConfigXml(service));
            } else {
                for (int idx = 0; idx < endpointService.serviceName().length; idx++) {
                    serviceConfigs.add(new ServiceConfigXml(endpointService.serviceName()[idx], endpointService
                            .schema(), endpointService.context(), service));
                }
            }
        }
        // Calls the parent directly and skips the implementation check, because every constructor
        // used above already rejects a null service.
        super.setServiceConfigs(serviceConfigs);
    }

    @Override
    protected Log getLogger() {
        return log;
    }
}
