/*
 * Extends the Spring JMS listener container so that connection loss and recovery are passed to a
 * list of ConnectionMonitor objects, and exposes state, consumer counts and start/stop over JMX.
 * When the inherited reconnect logic runs, refreshConnectionUntilSuccessful first calls
 * connectionFailed on every registered monitor, waits for the parent's retry loop to return, then
 * calls connectionRecovered on each with the current running flag. The container registers itself
 * as the first monitor, so its own isConnected flag and JMX notifications follow those same calls.
 * Further monitors come from autowiring all ConnectionMonitor beans or from addConnectionMonitor,
 * and an injected EndpointInfo with a name prefixes the names of default consumer threads.
 */
package net.elrelia.mcf2.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.Notification;

import net.elrelia.mcf2.model.internal.EndpointInfo;
import net.elrelia.mcf2.monitoring.ConnectionMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.export.notification.NotificationPublisher;
import org.springframework.jmx.export.notification.NotificationPublisherAware;

@ManagedResource
public class MCFMessageListenerContainer extends DefaultMessageListenerContainer implements
        ConnectionMonitor, NotificationPublisherAware {

    private static final Log log = LogFactory.getLog(MCFMessageListenerContainer.class);

    private NotificationPublisher publisher;

    /**
     * Monitors are called in registration order: this container first, because the constructor
     * adds it, then autowired or added ones. The refresh method iterates the list while holding
     * the lock on this instance.
     */
    private List<ConnectionMonitor> connectionMonitors = new ArrayList<ConnectionMonitor>();

    /**
     * Starts true and is changed only by this instance's connectionFailed and connectionRecovered.
     */
    private boolean isConnected = true;

    private EndpointInfo endpointInfo;

    public MCFMessageListenerContainer() {
        log.debug("Registering ConnectionMonitor: me");
        // Adding itself makes its own connectionFailed and connectionRecovered run during a
        // reconnect, which keeps isConnected and the JMX notifications in step.
        addConnectionMonitor(this);
    }

    public void setNotificationPublisher(NotificationPublisher notificationPublisher) {
        this.publisher = notificationPublisher;
    }

    @Autowired(required = false)
    public void setConnectionMonitors(Map<String, ConnectionMonitor> connectionMonitors) {
        // Each bean in the map is appended after the monitors already registered, and the map key
        // is used only for logging.
        for (Map.Entry<String, ConnectionMonitor> entry : connectionMonitors.entrySet()) {
            log.debug("Registering ConnectionMonitor: " + entry.getKey());
            addConnectionMonitor(entry.getValue());
        }
    }

    public void addConnectionMonitor(ConnectionMonitor connectionMonitor) {
        this.connectionMonitors.add(connectionMonitor);
    }

    @Override
    protected void refreshConnectionUntilSuccessful() {
        // connectionFailed
        log.warn("connectionFailed");
        // The lock is held only around the notification loops. The parent's retry loop runs
        // outside it, so a long reconnect does not keep this instance locked.
        synchronized (this) {
            for (ConnectionMonitor cm : this.connectionMonitors) {
                cm.connectionFailed();
            }
        }
        // Returns once a refresh succeeds or the container is no longer running. That is why
        // isRunning is read afterwards and passed on to every monitor.
        super.refreshConnectionUntilSuccessful();

        // ConnectionRecovered
        boolean isRunning = this.isRunning();
        log.info("connectionRecovered: container isRunning=" + isRunning);
        synchronized (this) {
            for (ConnectionMonitor cm : this.connectionMonitors) {
                cm.connectionRecovered(isRunning);
            }
        }
    }

    @Override
    public void connectionFailed() {
        // Fire JMX Event
        if (this.publisher != null) {
            // Every notification uses this container as its source and sequence number 0, and the
            // type string names the event. Without a publisher, only the flag is updated.
            this.publisher.sendNotification(new Notification("connectionFailed", this, 0));
        }
        this.isConnected = false;
    }

    @Override
    public void connectionRecovered(boolean isRunning) {
        // Fire JMX Event
        if (this.publisher != null) {
            this.publisher.sendNotification(new Notification("connectionRecovered", this, 0));
        }
        this.isConnected = true;
    }

    @ManagedAttribute
    public boolean isConnected() {
        return this.isConnected;
    }

    @Override
    @ManagedAttribute
    public String getDestinationName() {
        return super.getDestinationName();
    }

    @Override
    @ManagedAttribute
    public String getMessageSelector() {
        return super.getMessageSelector();
    }

    @Override
    @ManagedOperation
    public void start() {
        // fire JMX event
        if (this.publisher != null) {
            // The start notification is sent before the parent starts the container, so listeners
            // see it even if startup then fails.
            this.publisher.sendNotification(new Notification("start", this, 0));
        }
        super.start();
    }

    @Override
    @ManagedOperation
    public void stop() {
        // fire JMX event
        if (this.publisher != null) {
            // The stop notification is likewise sent before the parent stops the container.
            this.publisher.sendNotification(new Notification("stop", this, 0));
        }
        super.stop();
    }

    /**
     * These MCF-suffixed getters only delegate to inherited values, so that they appear as
     * separate JMX attributes.
     */
    @ManagedAttribute
    public int getMaxConcurrentConsumersMCF() {
        return super.getMaxConcurrentConsumers();
    }

    @ManagedAttribute
    public int getScheduledConsumerCountMCF() {
        return super.getScheduledConsumerCount();
    }

    @ManagedAttribute
    public int getActiveConsumerCountMCF() {
        return super.getActiveConsumerCount();
    }

    @ManagedAttribute
    public boolean isRunningMCF() {
        return super.isRunning();
    }

    @Override
    protected TaskExecutor createDefaultTaskExecutor() {
        TaskExecutor taskExecutor = super.createDefaultTaskExecutor();

        // The prefix is changed only when an endpoint name is present and the parent created a
        // SimpleAsyncTaskExecutor. For example, with endpoint name "orders", an existing prefix P
        // becomes "orders-P".
        if (endpointInfo != null && endpointInfo.getEndpointName() != null
                && (taskExecutor instanceof SimpleAsyncTaskExecutor)) {
            SimpleAsyncTaskExecutor simpleAsyncTaskExecutor = (SimpleAsyncTaskExecutor) taskExecutor;
            simpleAsyncTaskExecutor.setThreadNamePrefix(endpointInfo.getEndpointName() + "-"
                    + simpleAsyncTaskExecutor.getThreadNamePrefix());
        }

        return taskExecutor;
    }

    @Autowired(required = false)
    public void setEndpointInfo(EndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
    }

    @Override
    protected void handleListenerSetupFailure(Throwable ex, boolean alreadyRecovered) {
        // A RuntimeException thrown by the parent's failure handling is logged at warn level and
        // not rethrown. The full stack trace is logged only when debug logging is on, and
        // otherwise only the exception's toString.
        try {
            super.handleListenerSetupFailure(ex, alreadyRecovered);
        } catch (RuntimeException rtEx) {
            if (log.isDebugEnabled()) {
                log.warn("Unexpected exception in handleListenerSetupFailure catched by MCF2 workaround: ", rtEx);
            } else {
                log.warn("Unexpected exception in handleListenerSetupFailure catched by MCF2 workaround: " + rtEx);
            }
        }
    }

}
