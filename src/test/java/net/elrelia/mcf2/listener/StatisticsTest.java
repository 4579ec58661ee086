/*
 * Checks two things through the shared context: the per-service call statistics the listener
 * adapter publishes over the platform MBean server, and the connection monitoring of the listener
 * container. The counter test compares against a value read before the call, so calls made by
 * other tests do not matter. The monitoring test forces a connection refresh and waits until the
 * container reports itself connected again.
 */
package net.elrelia.mcf2.listener;

import static net.elrelia.mcf2.ExampleContext.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.elrelia.mcf2.model.impl.ServiceRequestXml;
import net.elrelia.mcf2.monitoring.ConnectionMonitor;
import net.elrelia.mcf2.sender.MessageSender;

import org.junit.Test;

/**
 * Call statistics per service over JMX, and the container's connection monitoring.
 */
public class StatisticsTest {

    @Test
    @SuppressWarnings("unchecked")
    public void countsEachCallPerServiceOverJmx() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName adapter = new ObjectName("mcf2:name=MCFMessageListenerAdapter");
        // The value is read before the call, so only the increase is asserted and counts from
        // earlier tests do not matter.
        long before = (Long) server.getAttribute(adapter, "MessageCounter");

        bean(MessageSender.class).sendSyncRequest(new ServiceRequestXml("echoXml", "001", "<echo><text>count</text></echo>"));

        // the adapter counts a call once its answer has left
        for (int i = 0; i < 50 && (Long) server.getAttribute(adapter, "MessageCounter") == before; i++) {
            Thread.sleep(100);
        }
        assertTrue((Long) server.getAttribute(adapter, "MessageCounter") > before);
        // Usage is keyed by "service,version", so the echo call is found under "echoXml,001".
        Map<String, String> usage = (Map<String, String>) server.getAttribute(adapter, "UsageDetailsPlain");
        assertTrue(usage.toString(), usage.get("echoXml,001").contains("name=echoXml,001"));
    }

    @Test
    public void reportsConnectionFailedAndRecoveredToItsMonitors() throws Exception {
        MCFMessageListenerContainer container = bean(MCFMessageListenerContainer.class);
        final List<String> reports = new CopyOnWriteArrayList<String>();
        container.addConnectionMonitor(new ConnectionMonitor() {
            public void connectionFailed() {
                reports.add("failed");
            }

            public void connectionRecovered(boolean isRunning) {
                reports.add("recovered, running " + isRunning);
            }
        });

        // Forcing a refresh must first report a failure to the monitor and end with a recovery
        // while the container is running.
        container.refreshConnectionUntilSuccessful();
        // the refreshed shared connection closes the listener's session, whose invoker recovers on its own
        Thread.sleep(500);
        // The loop waits up to 50 × 100 ms, five seconds, for the container to be connected with a
        // recovery as the latest report.
        for (int i = 0; i < 50 && !(container.isConnected() && reports.get(reports.size() - 1).startsWith("recovered")); i++) {
            Thread.sleep(100);
        }

        assertEquals("failed", reports.get(0));
        assertEquals("recovered, running true", reports.get(reports.size() - 1));
        assertTrue(container.isConnected());
        boolean named = false;
        // Any live thread whose name starts with "example-" passes the check.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            named |= thread.getName().startsWith("example-");
        }
        assertTrue("listener threads carry the EndpointInfo name", named);
    }
}
