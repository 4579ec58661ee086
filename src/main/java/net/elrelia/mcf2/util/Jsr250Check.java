/*
 * Constructing it checks that the JSR-250 PostConstruct annotation class can be loaded, logging
 * the cause and throwing IllegalArgumentException otherwise, so a missing library fails at
 * creation time.
 */
package net.elrelia.mcf2.util;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public 
class Jsr250Check {
	
	private static final Log log = LogFactory.getLog(Jsr250Check.class);
	
	public Jsr250Check() {
		
		if (log.isDebugEnabled()) {
			log.debug("Jsr250Check instantiated");
		}
		
		try {
			// check if jsr250.jar exists in classpath
			PostConstruct.class.getSimpleName();
		
		} catch (Throwable t) {
			log.error("Problem with jsr250.jar - maybe missing", t);
			throw new IllegalArgumentException("Problem with jsr250.jar - maybe missing");
		}
	}	
}
