/*
 * Registry for senders with the same startup rule as the endpoint registry: init fails when no
 * config was registered, and otherwise calls initDone and then callInitCallback. It adds no
 * requirement that configs carry a service implementation, and it logs through its own logger.
 */
package net.elrelia.mcf2.model;

import javax.annotation.PostConstruct;

import net.elrelia.mcf2.model.internal.ServiceRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceRegistrySender extends ServiceRegistry {
    private static final long serialVersionUID = 1676951340954650507L;

    private static final Log log = LogFactory.getLog(ServiceRegistrySender.class);

    @PostConstruct
    public void init() {
        if (internalRegistry.isEmpty()) {
            getLogger().error("No ServiceConfig found in " + getClass().getSimpleName());
            throw new IllegalStateException("No ServiceConfig found in " + getClass().getSimpleName());
        }

        initDone();
        callInitCallback();
    }

    @Override
    protected Log getLogger() {
        return log;
    }
}
