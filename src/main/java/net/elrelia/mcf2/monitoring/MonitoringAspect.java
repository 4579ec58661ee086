/*
 * Aspect that ties an endpoint's lifecycle and incoming traffic to a ProcessStatusNotifier. After
 * construction it reports start, and before destruction it reports stop, both under the configured
 * endpoint name, so that name should be set before the PostConstruct callback runs. Around each
 * listener-adapter onMessage call, it takes messages of the Internal JMS type as alive pings and
 * answers them through the notifier instead of passing them on. All other messages proceed. When
 * no notifier is set, every notifier call is skipped.
 */
package net.elrelia.mcf2.monitoring;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import net.elrelia.mcf2.sender.MessageType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class MonitoringAspect implements AlarmListener {

    private static final Log log = LogFactory.getLog(MonitoringAspect.class);

    private String endpointName;
    private ProcessStatusNotifier processStatusNotifier;

    @PostConstruct
    public void sendStart() {
        log.debug("Monitoring#sendStart: " + endpointName);
        if (processStatusNotifier != null) {
            processStatusNotifier.sendStart(this.endpointName);
        }
    }

    @PreDestroy
    public void sendStop() {
        log.debug("Monitoring#sendStop: " + endpointName);
        if (processStatusNotifier != null) {
            processStatusNotifier.sendStop(this.endpointName);
        }
    }

    @Around("execution(* net.elrelia.mcf2.listener.MCFMessageListenerAdapter.onMessage(javax.jms.Message, javax.jms.Session)) && args(message, session)")
    public void onMessageAdvice(ProceedingJoinPoint call, Message message, Session session)
        throws JMSException, Throwable {

        // Internal-type messages never reach the adapter's onMessage. When no notifier is set,
        // they are silently dropped.
        if (MessageType.Internal.toString().equals(message.getJMSType())) {
            if (processStatusNotifier != null) {
                processStatusNotifier.sendAlive(message, session);
            }
        } else {
            // The return value of proceed is discarded, which fits the void onMessage being
            // advised.
            call.proceed();
        }
    }

    /**
     * Forwards the alarm with this aspect's endpoint name attached.
     */
    public void alarm(String errorMessage) {
        if (processStatusNotifier != null) {
            processStatusNotifier.alarm(endpointName, errorMessage);
        }
    }

    public void setEndpointName(String endpointName) {
        log.debug("EndpointName: " + endpointName + " " + this);
        this.endpointName = endpointName;
    }

    public void setProcessStatusNotifier(ProcessStatusNotifier processStatusNotifier) {
        this.processStatusNotifier = processStatusNotifier;
    }

}
