/*
 * Checks the status events MonitoringAspect puts on the monitor queue and its answer to alive
 * pings, each event read by a selector on SBUS_INTERNAL_STATUS. The first test expects a start
 * event with status 1, then an alarm with status 3 and then a stop with status 2. The second test
 * swaps in the logging notifier and restores the context's own notifier in a finally block, so
 * later tests still get their events on the queue.
 */
package net.elrelia.mcf2.monitoring;

import static net.elrelia.mcf2.ExampleContext.bean;
import static net.elrelia.mcf2.ExampleContext.receiveText;
import static org.junit.Assert.assertTrue;


import net.elrelia.mcf2.ExampleContext;
import net.elrelia.mcf2.ExampleContext.LogCapture;
import net.elrelia.mcf2.example.ExampleMain;

import org.apache.log4j.Level;
import org.junit.Test;

/**
 * MonitoringAspect sends start, stop and alarms as sBusProzessStatusEvent and answers alive pings.
 */
public class MonitoringTest {

    private MonitoringAspect aspect = bean(MonitoringAspect.class);

    @Test
    public void sendsStartStopAndAlarmToTheMonitorQueue() throws Exception {
        // The start event was sent when the shared context came up; the selector picks it out
        // among other monitor messages.
        String start = receiveText("MCF.MONITOR", "SBUS_INTERNAL_STATUS LIKE 'example: started%'");
        assertTrue(start, start.contains("<monitorStatus>1</monitorStatus>") && start.contains("<endpunkt>example</endpunkt>"));

        aspect.alarm("disk full");
        String alarm = receiveText("MCF.MONITOR", "SBUS_INTERNAL_STATUS LIKE 'example: alarm%'");
        assertTrue(alarm, alarm.contains("<monitorStatus>3</monitorStatus>") && alarm.contains("<fehlerMeldung>disk full</fehlerMeldung>"));

        aspect.sendStop();
        String stop = receiveText("MCF.MONITOR", "SBUS_INTERNAL_STATUS LIKE 'example: stopped%'");
        assertTrue(stop, stop.contains("<monitorStatus>2</monitorStatus>"));
    }

    @Test
    public void answersAnAlivePingOrLogsItWithTheLoggingNotifier() throws Exception {
        // The ping must be answered with a Pong carrying a sBusAliveService result of true.
        ExampleMain.sendPing(ExampleContext.get());
        String pong = receiveText("MCF.MONITOR", "SBUS_INTERNAL_STATUS LIKE 'Pong%'");
        assertTrue(pong, pong.contains("<sBusAliveService") && pong.contains("<result>true</result>"));

        LogCapture log = new LogCapture(LoggingProcessStatusNotifierImpl.class.getName(), Level.DEBUG);
        // With the logging notifier the ping is only logged; the loop waits up to five seconds for
        // the sendAlive entry.
        aspect.setProcessStatusNotifier(new LoggingProcessStatusNotifierImpl());
        try {
            ExampleMain.sendPing(ExampleContext.get());
            for (int i = 0; i < 50 && !log.text().contains("sendAlive"); i++) {
                Thread.sleep(100);
            }
            assertTrue(log.text(), log.text().contains("ProcessStatusNotifier#sendAlive"));
        } finally {
            // The notifier is restored, since the aspect is shared and later events would
            // otherwise only be logged.
            aspect.setProcessStatusNotifier(bean(ProcessStatusNotifierImpl.class));
        }
    }
}
