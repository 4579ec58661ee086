/*
 * Holds service configurations keyed by service name. setServiceConfigs fills the map in bulk, and
 * getService and getServiceList read it. Subclasses supply the logger and decide when to mark init
 * done and fire the callback. Once initDone has run, setInitCallback refuses any new callback. A
 * name may be registered again only with an identical config; a differing config is logged as an
 * error and rejected.
 */
package net.elrelia.mcf2.model.internal;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.elrelia.mcf2.model.ServiceConfig;

import org.apache.commons.logging.Log;

public abstract class ServiceRegistry implements Serializable {

    private static final long serialVersionUID = 6605444169734036329L;
    protected final Map<String, ServiceConfig> internalRegistry = new HashMap<String, ServiceConfig>();
    protected InitCallback initCallback;
    protected boolean initDone = false;

    /**
     * Returns false and keeps the current callback once initDone() has been called, so a callback
     * must be set before init completes.
     */
    public boolean setInitCallback(InitCallback initCallback) {
        if (initDone) {
            return false;
        }
        this.initCallback = initCallback;

        return true;
    }

    protected void callInitCallback() {
        if (initCallback != null) {
            initCallback.initDone();
        }
    }

    protected void initDone() {
        initDone = true;
    }

    public void setServiceConfigs(Collection<ServiceConfig> serviceConfigs) {
        for (ServiceConfig serviceConfigToAdd : serviceConfigs) {
            String serviceName = serviceConfigToAdd.getServiceName();
            ServiceConfig serviceConfig = internalRegistry.get(serviceName);
            // A repeated name with an identical config simply replaces the entry. A differing one
            // throws, and entries already added earlier in this same loop stay in the map.
            if (serviceConfig != null && !serviceConfig.isIdentical(serviceConfigToAdd)) {
                this.getLogger().error("ServiceRegistry: duplicate service \"" + serviceName
                                + "\" with different ServiceConfig:" + serviceConfig + " != " + serviceConfigToAdd);
                throw new IllegalStateException("ServiceRegistry: duplicate service \"" + serviceName
                                + "\" with different ServiceConfig: " + serviceConfig + " != " + serviceConfigToAdd);
            }

            logServiceRegistration(serviceName);
            internalRegistry.put(serviceName, serviceConfigToAdd);
        }
    }

    public final ServiceConfig getService(String name) {
        return internalRegistry.get(name);
    }

    public final Collection<ServiceConfig> getServiceList() {
        // Returns the HashMap's live values view, so later registrations show up in it.
        return internalRegistry.values();
    }

    protected void logServiceRegistration(String serviceName) {
        this.getLogger().info("Registering Service: " + serviceName);
    }

    protected abstract Log getLogger();
}
