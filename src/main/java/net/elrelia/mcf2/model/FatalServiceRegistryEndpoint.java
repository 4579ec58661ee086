package net.elrelia.mcf2.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.elrelia.mcf2.model.internal.ServiceRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

/**
 * Registry, welche gefatalte Services umfasst.
 */
public class FatalServiceRegistryEndpoint extends ServiceRegistry {

	private static final long serialVersionUID = -328371848742798816L;
 
    private static final Log log = LogFactory.getLog(FatalServiceRegistryEndpoint.class);
	
	protected final Map<String, String> internalFatalRegistry = new HashMap<String, String>();
	
	/**
	 * Setzt die Liste der Services, die im Fehlerformat zurückgeliefert werden sollen.
	 * 
	 * @param fatalServiceConfigs
	 */
	public void setFatalServiceConfigs(Collection<String> fatalServiceConfigs) {
		// A null collection changes nothing, and earlier entries are never removed, so repeated
		// calls accumulate.
		if (fatalServiceConfigs != null) {			
			for (String fatalServiceConfigToAdd : fatalServiceConfigs) {				
				String serviceName = fatalServiceConfigToAdd;
		
				// Null, empty and whitespace-only entries are skipped; other names are stored
				// untrimmed.
				if (StringUtils.hasText(serviceName)) {					
					logServiceRegistration(serviceName);
					// Key and value are the same string, so a lookup returns the name it was
					// given; a repeated name is logged again and simply overwrites itself.
					internalFatalRegistry.put(serviceName, fatalServiceConfigToAdd);
				}
			}
		}		
	}
	
	/**
	 * Abrufen eines Services anhand des in der Spring-Configuration hinterlegten Namens.
	 * 
	 * @param name
	 * @return Name des registrierten Services
	 */
	public final String getFatalService(String name) {
		// Returns null for any unregistered name.
		return internalFatalRegistry.get(name);
	}

	@Override
	protected void logServiceRegistration(String serviceName) {
		getLogger().info("Error Queue Registering fatal Service: " + serviceName);
	}

	@Override
	protected Log getLogger() {
		return log;
	}
}
