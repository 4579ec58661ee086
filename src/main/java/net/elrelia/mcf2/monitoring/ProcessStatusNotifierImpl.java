/*
 * Reports process status to a monitor queue and answers alive pings, each time with a JMS text
 * message marked with the Internal type. Start, stop and alarm build an SBusProzessStatusEvent
 * holding the process id, a status code, a timestamp, the endpoint, the host, and the optional
 * queue manager and error text. They serialize it with the XML processor and send it to the
 * monitor queue. A ping gets an SBusAliveService reply correlated to the ping's message id and
 * routed to its SBUS reply-to property or its JMS reply-to destination. JMS send failures are
 * logged rather than rethrown. setJmsTemplate must be called before any send.
 */
package net.elrelia.mcf2.monitoring;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import net.elrelia.mcf2.model.MCFConstants;
import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.sender.MessageType;
import net.elrelia.mcf2.util.JmsUtils;
import net.elrelia.mcf2.util.MCFJmsTemplate;
import net.elrelia.mcf2.xml.DefaultXmlProcessor;
import net.elrelia.sbus.epsm_sbus_001.ObjectFactory;
import net.elrelia.sbus.epsm_sbus_001.SBusAliveService;
import net.elrelia.sbus.epsm_sbus_001.SBusAliveServiceOutput;
import net.elrelia.sbus.epsm_sbus_001.SBusProzessStatusEvent;
import net.elrelia.sbus.epsm_sbus_001.SBusProzessStatusEventInput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.MessageCreator;
import org.springframework.util.StringUtils;

/**
 * <p>
 * Sends process status messages to the monitor queue and answers alive (ping) messages.</p>
 *
 */
public class ProcessStatusNotifierImpl implements ProcessStatusNotifier {

    private static final Log log = LogFactory.getLog(ProcessStatusNotifierImpl.class);

    /**
     * Default destination; setMonitorQueueName keeps this value when given null or an empty
     * string.
     */
    private String monitorQueueName = "AAW.MONITOR.SBUSIN";

    /**
     * Stays 0 until setProcessId is called, and is sent in every status event and alive reply.
     */
    private long processId = 0L;

    /**
     * Optional; the queuemanager element is set only when this is non-null.
     */
    private String queueManagerName;

    private MCFJmsTemplate jmsTemplate;
    /**
     * Normally injected by Spring; the protected constructor can supply it directly instead.
     */
    @Autowired
    @Qualifier("mcf2:default")
    private DefaultXmlProcessor xmlProcessor;

    /**
     * Both stay "unknown" when the local host lookup fails. They appear together as name(address)
     * in headers and payloads, for example "unknown(unknown)".
     */
    private String hostName = "unknown";
    private String hostAddress = "unknown";

    public ProcessStatusNotifierImpl() {
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            if (inetAddress != null) {
                this.hostName = inetAddress.getHostName();
                this.hostAddress = inetAddress.getHostAddress();
            }
        } catch (UnknownHostException ex) {
            log.warn("UnknownHostException", ex);
        }

        // log4j's MDC is per-thread, so this THREAD_ID tag applies only to log lines from the
        // thread that built the notifier.
        MDC.put("THREAD_ID", Thread.currentThread().getId());
    }

    protected ProcessStatusNotifierImpl(DefaultXmlProcessor xmlProcessor) {
        // Runs the host lookup first, then sets the processor that field injection would otherwise
        // provide.
        this();
        this.xmlProcessor = xmlProcessor;
    }


    /* (non-Javadoc)
     * @see net.elrelia.mcf2.monitoring.ProcessStatusNotifier#sendStart(java.lang.String)
     */
    public void sendStart(String endpointName) {
        if (log.isDebugEnabled()) {
            log.debug("Sending start message for process " + this.processId + " to monitor");
        }
        // Start and stop pass no error text, so the event's FehlerMeldung stays unset.
        this.sendMonitorMessage(ProcessStatus.START, this.processId, endpointName, null);
    }

    /* (non-Javadoc)
     * @see net.elrelia.mcf2.monitoring.ProcessStatusNotifier#sendStop(java.lang.String)
     */
    public void sendStop(String endpointName) {
        if (log.isDebugEnabled()) {
            log.debug("Sending stop message for process " + this.processId + " to monitor");
        }
        this.sendMonitorMessage(ProcessStatus.STOP, this.processId, endpointName, null);
    }

    /* (non-Javadoc)
     * @see net.elrelia.mcf2.monitoring.ProcessStatusNotifier#alarm(java.lang.String, java.lang.String)
     */
    public void alarm(String endpointName, String alarmMessage) {
        // Unlike start and stop, alarms are sent without a debug log line; the alarm text goes
        // into the event itself.
        this.sendMonitorMessage(ProcessStatus.ALARM, this.processId, endpointName, alarmMessage);
    }

    /* (non-Javadoc)
     * @see net.elrelia.mcf2.monitoring.ProcessStatusNotifier#sendAlive(javax.jms.Message, javax.jms.Session)
     */
    public void sendAlive(Message message, Session session) {
        // The session parameter is unused; the reply is sent through the JMS template rather than
        // the listener's session.
        respondToAliveMessage(message);
    }

    /**
     * Generates a monitoring message for the monitoring queue.
     *
     * @param status  Status of the process.
     * @param processId ID of the process.
     * @param endpointName
     */
    private void sendMonitorMessage(ProcessStatus status, long processId, String endpointName, String errorMessage) {
        SBusProzessStatusEventInput eventInput = new SBusProzessStatusEventInput();
        // The long id is widened to BigInteger, so processId 42 becomes BigInteger 42 in the XML.
        eventInput.setSBusProzessId(BigInteger.valueOf(processId));
        eventInput.setMonitorStatus(new BigInteger(status.getStatusCode()));
        // createTimestamp returns null on failure, and that null is passed into the event
        // unchanged.
        eventInput.setZeitstempel(this.createTimestamp());
        eventInput.setEndpunkt(endpointName);

        if (errorMessage != null) {
            eventInput.setFehlerMeldung(errorMessage);
        }

        eventInput.setHost(this.hostName + "(" + this.hostAddress + ")");
        if (this.queueManagerName != null) {
            eventInput.setQueuemanager(this.queueManagerName);
        }

        SBusProzessStatusEvent sbusProzessStatusEvent = new SBusProzessStatusEvent();
        sbusProzessStatusEvent.setSBusProzessStatusEventpInput(eventInput);

        ObjectFactory of = new ObjectFactory();
        // The payload is final so the anonymous MessageCreator can capture it. Serialization to
        // XML happens later, inside createMessage, when the template asks for the message.
        final JAXBElement<?> payload = of.createSBusProzessStatusEvent(sbusProzessStatusEvent);

        try {
            // The template resolves the queue name to a destination and calls createMessage with
            // its own session.
            this.jmsTemplate.send(this.monitorQueueName, new MessageCreator() {
                public Message createMessage(Session session) throws JMSException {
                    TextMessage message = session.createTextMessage();
                    // MessageType.Internal: This type is ignored by the DefaultMessageListener
                    message.setJMSType(MessageType.Internal.toString());

                    message.setStringProperty(STATUS_HEADER, endpointName + ": " + status.getDescription()
                                    + "; " + hostName + "(" + hostAddress + ")");

                    String xml = xmlProcessor.serialize(payload, MCFConstants.SBUS_SCHEMA, MCFConstants.SBUS_PACKAGE);
                    message.setText(xml);

                    return message;
                }
            });

        } catch (JmsException ex) {
            // The full stack trace goes into the log only when debug logging is on; otherwise only
            // the exception's text is logged.
            if (log.isDebugEnabled()) {
                log.error("Failed sending monitor message", ex);
            } else {
                log.error("Failed sending monitor message: " + ex);
            }
        }
    }

    /**
     * Respond to Ping message received from Monitor Process
     *
     * @param pingMessage Ping message
     */
    private void respondToAliveMessage(final Message pingMessage) {

        if (log.isDebugEnabled()) {
            log.debug("Ping received: PID " + this.processId + new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss,SSS").format(new Date()));
        }

        SBusAliveServiceOutput aliveServiceOutput = new SBusAliveServiceOutput();
        aliveServiceOutput.setSBusProzessId(BigInteger.valueOf(this.processId));
        aliveServiceOutput.setZeitstempel(this.createTimestamp());
        aliveServiceOutput.setResult(true);

        SBusAliveService aliveService = new SBusAliveService();
        aliveService.setSBusAliveServiceOutput(aliveServiceOutput);

        ObjectFactory of = new ObjectFactory();
        final JAXBElement<?> payload = of.createSBusAliveService(aliveService);

        try {
            MessageCreator messageCreator = new MessageCreator() {

                public Message createMessage(Session session) throws JMSException {
                    TextMessage aliveResponse = session.createTextMessage();
                    // MessageType.Internal: this Type is ignored by the DefaultMessageListener,
                    aliveResponse.setJMSType(MessageType.Internal.toString());

                    String status = "Pong; " + hostName + "(" + hostAddress + ")";
                    aliveResponse.setStringProperty(STATUS_HEADER, status);
                    // Correlates the pong with the ping through the ping's message id, fetched by
                    // JmsUtils. The reply-to is then cleared, so the pong names no further
                    // destination.
                    aliveResponse.setJMSCorrelationID(JmsUtils.getMessageId(pingMessage));
                    aliveResponse.setJMSReplyTo(null);

                    String xml = xmlProcessor.serialize(payload, MCFConstants.SBUS_SCHEMA, MCFConstants.SBUS_PACKAGE);
                    aliveResponse.setText(xml);

                    return aliveResponse;
                }
            };
            // A reply-to property with non-whitespace text wins. Null, empty or blank values fall
            // back to the ping's JMSReplyTo destination.
            String sbusReplyTo = pingMessage.getStringProperty(MessagePropertyConstants.SBUS_JMS_REPLY_TO);
            if (StringUtils.hasText(sbusReplyTo)) {
                this.jmsTemplate.send(sbusReplyTo, messageCreator);
            } else {
                this.jmsTemplate.send(pingMessage.getJMSReplyTo(), messageCreator);
            }
        } catch (JmsException ex) {
            if (log.isDebugEnabled()) {
                log.error("Failed sending alive message: ", ex);
            } else {
                log.error("Failed sending alive message: " + ex);
            }
        } catch (JMSException ex) {
            if (log.isDebugEnabled()) {
                log.error("Failed sending alive message: ", ex);
            } else {
                log.error("Failed sending alive message: " + ex);
            }
        }
    }

    /**<p>
     * Creates an XMLGregorianCalendar instance for mapping to an XML attribute or property of type xs:dateTime.</p>
     *
     * @return XMLGregorianCalendar instance for the current system time
     */
    private XMLGregorianCalendar createTimestamp() {
        try {
            // The calendar uses the default time zone, so the timestamp carries the local offset.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());

            // A new DatatypeFactory is looked up on every call.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        } catch (DatatypeConfigurationException ex) {
            log.error("Failed to create an XMLGregorianCalendar", ex);
        } catch (NullPointerException ex) {
            log.error("Failed to create an XMLGregorianCalendar", ex);
        }

        // Reached only after a logged failure; callers store the null as is.
        return null;
    }

    /**
     * <p>
     * Sets the name of the monitor queue. The default name is <code>"AAW.MONITOR.SBUSIN"</code>.</p>
     *
     * @param monitorQueueName Name of the monitor queue.
     */
    public void setMonitorQueueName(String monitorQueueName) {
        // A null or empty name is ignored with a warning, and the previous queue name stays in
        // use.
        if (monitorQueueName != null && monitorQueueName.length() != 0) {
            this.monitorQueueName = monitorQueueName;
        } else {
            log.warn("monitorQueueName is null or empty");
        }
    }

    /**<p>
     * Sets the {@link MCFJmsTemplate} to be used for sending messages to the
     * monitor queue.</p>
     *
     * @param jmsTemplate The JMS template to be used for sending messages to the monitor queue.
     */
    public void setJmsTemplate(MCFJmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    /**<p>
     * Sets the process ID which is transmitted in monitoring messages sent to the monitor queue.</p>
     *
     * @param processId Process ID to be sent in monitoring messages.
     */
    public void setProcessId(long processId) {
        // Also tags the calling thread's log4j MDC with PROC_ID. Other threads keep whatever value
        // they had.
        MDC.put("PROC_ID", processId);
        this.processId = processId;
    }

    public void setQueueManagerName(String queueManagerName) {
        // Null is allowed and means monitor events leave out the queuemanager element.
        this.queueManagerName = queueManagerName;
    }
}
