/*
 * Static helper that passes info messages to a Commons Logging log named after Version.
 */
package net.elrelia.mcf2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class LogHelper {
    public static Log log = LogFactory.getLog(Version.class);


    public static void info(String msg) {
        log.info(msg);
    }
}
