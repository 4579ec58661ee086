/*
 * Logs the contents of a service registry for diagnostics: a warning when its service list is null
 * or empty, and at debug level the entry count and each service name.
 */
package net.elrelia.mcf2.util;

import java.util.Collection;

import net.elrelia.mcf2.model.ServiceConfig;
import net.elrelia.mcf2.model.internal.ServiceRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class McfUtils {
    
	private static final Log log = LogFactory.getLog(McfUtils.class);
    
    
    /**
     * Only a helper for log output
     */
    public static void showRegistry(ServiceRegistry serviceRegistry) {
        
    	// The registry itself must not be null; only the list it returns is checked for null.
    	Collection<ServiceConfig> serviceList = serviceRegistry.getServiceList();
        if (serviceList != null) {
            int size = serviceRegistry.getServiceList().size();
            if (size == 0) {
                log.warn("MCFMessageConverter: Local registry contains NO entries");
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("MCFMessageConverter: Local registry contains " + size + " entries");
                }
            }
            
	        if (log.isDebugEnabled()) {
    	        // The per-service loop runs only with debug enabled, so normal logging never
    	        // iterates the list.
    	        for (ServiceConfig serviceConfig: serviceRegistry.getServiceList()) {
    	        	log.debug("Available Service: " + serviceConfig.getServiceName());
    	        }
    		}
        	
    	} else {
        	log.warn("MCFMessageConverter: Local registry entry list is NULL");
    	}
    }
}
