/*
 * Contract for reporting an endpoint's start, stop and alarms and for answering alive pings.
 * STATUS_HEADER names the string property that carries status text.
 */
package net.elrelia.mcf2.monitoring;

import javax.jms.Message;
import javax.jms.Session;

public interface ProcessStatusNotifier {

    static final String STATUS_HEADER = "SBUS_INTERNAL_STATUS";

    public void sendStart(String endpointName);

    public void sendStop(String endpointName);

    public void alarm(String endpointName, String errorMessage);

    public void sendAlive(Message message, Session session);

}
