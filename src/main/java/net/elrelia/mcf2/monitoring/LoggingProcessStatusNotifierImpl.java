/*
 * ProcessStatusNotifier that sends nothing and only writes each call at debug level. It fits
 * setups where no monitor queue is wired, and at any level above debug it produces no output at
 * all.
 */
package net.elrelia.mcf2.monitoring;

import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This implementation does not send process status messages. It just
 * logs the method call.
 */
public class LoggingProcessStatusNotifierImpl implements ProcessStatusNotifier {

    private static final Log log = LogFactory.getLog(LoggingProcessStatusNotifierImpl.class);

    public void sendStart(String endpointName) {
        log.debug("ProcessStatusNotifier#sendStart: " + endpointName);
    }

    public void sendStop(String endpointName) {
        log.debug("ProcessStatusNotifier#sendStop: " + endpointName);
    }

    public void alarm(String endpointName, String errorMessage) {
        log.debug("ProcessStatusNotifier#alarm: " + endpointName + " - " + errorMessage);
    }

    /**
     * The message and session are ignored, so no pong reaches the pinging side.
     */
    public void sendAlive(Message message, Session session) {
        log.debug("ProcessStatusNotifier#sendAlive");
    }

}
