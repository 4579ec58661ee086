/*
 * Receives JMS messages, numbers each one, and sends it either to a SOAP web-service listener or
 * to the inherited delegate dispatch. It then reports the outcome through logs, production log
 * lines, optional application-monitoring tracepoints, usage details and JMX notifications. Service
 * code reports its outcome (answer, retry, fault, one-way) through static signal methods. These
 * store it in per-thread slots that onMessage reads after dispatch returns, so both must run on
 * the same thread. When message conversion fails, non-request messages are alarmed and requeued,
 * and requests get a fatal response. Responses get SBUS properties copied from the request and are
 * sent persistently.
 */
package net.elrelia.mcf2.listener;

import com.ixvoza.mcf2.ws.utils.MessagePropertyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.management.Notification;

import net.elrelia.mcf2.exception.base.MCFErrorCode;
import net.elrelia.mcf2.exception.internal.MCFMessageConversionException;
import net.elrelia.mcf2.exception.internal.ResponseMessageConversionException;
import net.elrelia.mcf2.model.MCFConstants;
import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.model.internal.AppMonInfo;
import net.elrelia.mcf2.monitoring.AlarmListener;
import net.elrelia.mcf2.sender.MessageType;
import net.elrelia.mcf2.util.AppmonLogger;
import net.elrelia.mcf2.util.FatalResponseFactory;
import net.elrelia.mcf2.util.JmsUtils;
import net.elrelia.mcf2.util.MessageLogger;
import net.elrelia.mcf2.util.MessageLoggerImpl;
import net.elrelia.mcf2.util.ProductionLog;
import net.elrelia.mcf2.util.RequeueHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.util.StringUtils;
import org.springframework.ws.transport.jms.McfWebServiceMessageListener;

@ManagedResource(
        objectName = "mcf2:name=MCFMessageListenerAdapter",
        description = "MCF MessageListenerAdapter")
public class MCFMessageListenerAdapter extends JmxEnabledMessageListenerAdapter {
    
    /**
     * Used as the source of every JMX notification built in onMessage.
     */
    private static final String JMX_NAME = "MCFMessageListener";
    
    private static final Log log = LogFactory.getLog(MCFMessageListenerAdapter.class);
    private static final Log appMonLog = LogFactory.getLog(AppmonLogger.APPMON_LOG_NAME);
    /**
     * Optional; every use checks for null and only SOAP messages are traced.
     */
    @Autowired(required = false)
    private AppmonLogger appMonLogger;
    private AlarmListener alarmListener;
    private String listenQueueName;
    /**
     * Defaults to a MessageLoggerImpl but can be replaced or set to null through setMessageLogger;
     * every use checks for null.
     */
    private MessageLogger messageLogger = new MessageLoggerImpl();
    /**
     * Outcome of the message being handled on the current thread, shared by all instances because
     * it is static; reset to NO_ANSWER before each dispatch and read afterwards.
     */
    private static ThreadLocal<AnswerType> sendAnswerStorage = new ThreadLocal<AnswerType>();
    /**
     * Error code given to signalFault, read only when a SOAP request ends with FAULT.
     */
    private static ThreadLocal<String> appMonLogErrorStorage = new ThreadLocal<String>();
    /**
     * Guarded by this instance's lock, so each non-internal message gets a distinct, increasing
     * number.
     */
    private long globalSequenceNumber;
    /**
     * Property names that copySbusProperties must not copy from request to response; filled once
     * in init.
     */
    private List<String> sbusPropertiesToIgnore = new ArrayList<String>();
    /**
     * Public so other code on the handling thread can read the current message's sequence number,
     * as the requeue log line does.
     */
    public static final ThreadLocal<Long> sequenceNumberStorage = new ThreadLocal<Long>();
    @Autowired
    private FatalResponseFactory fatalResponseFactory;
    @Autowired
    private RequeueHandler requeueHandler;
    /**
     * Null disables writing failed messages to disk; setBackoutDirectory maps an empty string to
     * null.
     */
    private String backoutDirectory;
    @Autowired(required = false)
    protected AppMonInfo appMonInfo;
    @Autowired(required = false)
    private McfWebServiceMessageListener webServiceMessageListener;

    public MCFMessageListenerAdapter() {
        super();
    }

    public MCFMessageListenerAdapter(Object delegate) {
        super(delegate);
    }

    /**
     * Runs once after injection and fills the exclusion list before any response is
     * post-processed.
     */
    @PostConstruct
    public void init() {
        log.info("MCFMessageListenerAdapter::init");

        sbusPropertiesToIgnore.add(MessagePropertyConstants.MCF_VERSION);
        sbusPropertiesToIgnore.add(MessagePropertyConstants.SERVICE_NAME);
        sbusPropertiesToIgnore.add(MessagePropertyConstants.SERVICE_VERSION);
        sbusPropertiesToIgnore.add(MessagePropertyConstants.SERVICE_JAVA_PACKAGE);
        sbusPropertiesToIgnore.add(MessagePropertyConstants.SERVICE_ORIGINATOR);
        sbusPropertiesToIgnore.add(MessagePropertyConstants.SBUS_JMS_REPLY_TO);
        sbusPropertiesToIgnore.add(MessagePropertyConstants.SBUS_DIRECT_REPLIED);
        sbusPropertiesToIgnore.add(MessagePropertyConstants.SBUS_EVENT_TO);
        sbusPropertiesToIgnore.add(MessagePropertyConstants.SBUS_TIMETOLIVE);
    }

    /**
     * Handles one message end to end and returns normally on conversion failures. The MDC sequence
     * key is removed on every exit: by hand on the two early returns before the try, and in the
     * finally block otherwise.
     */
    @Override
    public void onMessage(Message message, Session session) throws JMSException {
        // Local instance because SimpleDateFormat is not thread-safe and listener threads run
        // concurrently.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,SSS");

        // Internal messages skip numbering, statistics and notifications; they are only logged
        // under the MDC tag "INT".
        if (MessageType.Internal.toString().equals(message.getJMSType())) {
            MDC.put(MCFConstants.MDC_MSG_SEQ_NO, "INT");

            processInternalMessage(message, session);

            MDC.remove(MCFConstants.MDC_MSG_SEQ_NO);
            return;
        }

        long sequenceNumber;

        // Increment and read happen under one lock, so two concurrent messages get 1 and 2, never
        // the same number.
        synchronized (this) {
            sequenceNumber = ++globalSequenceNumber;
            sequenceNumberStorage.set(globalSequenceNumber);
        }

        MDC.put(MCFConstants.MDC_MSG_SEQ_NO, sequenceNumber);

        long processTimeStart = System.currentTimeMillis();
        // The SOAP flag decides the dispatch target, the service name and whether monitoring
        // tracepoints are written.
        boolean isSoap = MessagePropertyUtils.isSoapMessage(message);

        // Without a SOAP listener the message is dropped: nothing is sent, and no statistics or
        // notifications are recorded.
        if (isSoap && webServiceMessageListener == null) {
            // implicitly ignore currentMessage
            log.error("No WebServiceMessageListener configured to handle SOAP requests.");
            MDC.remove(MCFConstants.MDC_MSG_SEQ_NO);
            return;
        }

        // Builds "name,version"; a missing property is concatenated as the text "null", so an
        // unnamed message reads "null,null".
        String qualifiedServiceName =
                message.getStringProperty(MessagePropertyConstants.SERVICE_NAME) + ","
                + message.getStringProperty(MessagePropertyConstants.SERVICE_VERSION);

        if (isSoap) {
            // For SOAP the SOAP action replaces the name/version pair, falling back to "unknown"
            // when blank.
            qualifiedServiceName = MessagePropertyUtils.getSoapAction(message);

            if (!StringUtils.hasText(qualifiedServiceName)) {
                qualifiedServiceName = "unknown";
            }
        }

        String serviceCallInfo = qualifiedServiceName + " " + JmsUtils.getMessageId(message);
        boolean isRequest = MessageType.Request.toString().equals(message.getJMSType());
        Notification notification;

        try {
            if (isSoap && appMonLogger != null) {
                // Entry tracepoint has no duration yet, hence -1, and an empty error code.
                appMonLogger.logAppmonDetails(appMonLog, message, AppmonLogger.ENTRY_TRACEPOINT, -1L, "");
            }

            if (message.getJMSType() != null) {
                log.info(message.getJMSType() + " received: " + serviceCallInfo);
            } else {
                log.warn("Message received (JMSType is null!): " + serviceCallInfo);
            }

            ProductionLog.info(sequenceNumber + " " + ProductionLog.directionIn + " " + serviceCallInfo);

            if (log.isDebugEnabled() && messageLogger != null) {
                messageLogger.log("Message received", log, message);
            }

            // Reset before dispatch so an outcome signalled while handling an earlier message on
            // this pooled thread is not read for this one.
            sendAnswerStorage.set(AnswerType.NO_ANSWER);

            // Service code may call the signal methods or handleResult during this call, changing
            // the stored outcome.
            if (isSoap) {
                webServiceMessageListener.onMessage(message, session);
            } else {
                super.onMessage(message, session);
            }

            long processTimeEnd = System.currentTimeMillis();
            long currentDuration = processTimeEnd - processTimeStart;

            // Duration covers only dispatch and the logging before it, not the reporting that
            // follows.
            addGlobalStatisticData(currentDuration, qualifiedServiceName);

            boolean logAppmonExit = false;
            boolean logAppmonExitError = false;
            String answer;
            String notificationType;

            // Non-requests send no answer, so they report "done", except SOAP messages that
            // signalled RETRY, which report "retried".
            if (!isRequest) {
                answer = "done";
                notificationType = NOTIFICATION_TYPE_DONE;

                if (isSoap && sendAnswerStorage.get() == AnswerType.RETRY) {
                    answer = "retried";
                    notificationType = NOTIFICATION_TYPE_RETRIED;
                }
            } else {
                // For requests the stored outcome picks the log text and notification type; for
                // example FAULT gives "answer: SOAPFault" and an exit tracepoint carrying the
                // signalled error code. NO_ANSWER or any other value falls to "answer: false".
                switch (sendAnswerStorage.get()) {
                case ANSWER:
                    answer = "answer: true";
                    notificationType = NOTIFICATION_TYPE_ANSWER;
                    logAppmonExit = true;
                    break;
                case RETRY:
                    answer = "retried";
                    notificationType = NOTIFICATION_TYPE_RETRIED;
                    break;
                case FAULT:
                    answer = "answer: SOAPFault";
                    notificationType = NOTIFICATION_TYPE_FAULT;
                    logAppmonExitError = true;
                    break;
                case ONE_WAY:
                    answer = "answer: none - oneway call";
                    notificationType = NOTIFICATION_TYPE_ONE_WAY;
                    break;

                default:
                    answer = "answer: false";
                    notificationType = NOTIFICATION_TYPE_NO_ANSWER;
                }
            }

            // Usage details carry the sequence number and outcome text, e.g. "seq 7: answer:
            // true".
            putUsageDetails(qualifiedServiceName, currentDuration, "seq " + sequenceNumber + ": " + answer);
            notification = new Notification(notificationType, JMX_NAME, sequenceNumber, serviceCallInfo);
            notification.setUserData(currentDuration + " ms");
            sendNotification(notification);

            log.info("Message done: " + serviceCallInfo + " " + sdf.format(processTimeStart) + " " + sdf.format(processTimeEnd) + " in " + currentDuration + " ms, " + answer);
            ProductionLog.info(sequenceNumber + " " + ProductionLog.directionOut + " " + serviceCallInfo + ": " + currentDuration + " ms, " + answer);

            // Exit tracepoints are written only for SOAP messages that answered or faulted;
            // retried, one-way and unanswered calls get none.
            if (logAppmonExit && isSoap && appMonLogger != null) {
                appMonLogger.logAppmonDetails(appMonLog, message, AppmonLogger.EXIT_TRACEPOINT, currentDuration, "");
            } else if (logAppmonExitError && isSoap && appMonLogger != null) {
                String errorCode = appMonLogErrorStorage.get();

                // A fault signalled with a null code is traced with an empty error code instead.
                if (errorCode != null) {
                    appMonLogger.logAppmonDetails(appMonLog, message, AppmonLogger.EXIT_TRACEPOINT, currentDuration, errorCode);
                } else {
                    appMonLogger.logAppmonDetails(appMonLog, message, AppmonLogger.EXIT_TRACEPOINT, currentDuration, "");
                }
            }
        } catch (MCFMessageConversionException ex) {
            // Non-request messages cannot receive a fatal response, so they are alarmed and
            // requeued; both inner branches return, so the fatal-response code below runs only for
            // requests.
            if (!isRequest) {
                if (alarmListener != null) {
                    if (ex.getMessage() != null) {
                        alarmListener.alarm(ex + " " + ex.getMessage());
                    } else {
                        alarmListener.alarm(ex.toString());
                    }
                }

                // Uses the thread-local sequence number, which was set to the same value as
                // sequenceNumber at the start.
                ProductionLog.info(sequenceNumberStorage.get() + " " + ProductionLog.directionNone + " " + serviceCallInfo + ": retry after " + requeueHandler.getRetryDelay() + " ms");

                try {
                    // Passes the listen queue name, the message ID and the message itself; any
                    // RuntimeException from it counts as a failed retry.
                    requeueHandler.sleepAndResend(listenQueueName, JmsUtils.getMessageId(message), message);
                    long processTimeEnd = System.currentTimeMillis();
                    long currentDuration = processTimeEnd - processTimeStart;

                    notification = new Notification(NOTIFICATION_TYPE_RETRIED, JMX_NAME, sequenceNumber, serviceCallInfo);
                    notification.setUserData(currentDuration + " ms");
                    sendNotification(notification);

                    log.info("Message done: " + serviceCallInfo + " " + sdf.format(processTimeStart) + " " + sdf.format(processTimeEnd) + " in " + currentDuration + " ms, retried");
                    ProductionLog.info(sequenceNumber + " " + ProductionLog.directionOut + " " + serviceCallInfo + ": " + currentDuration + " ms, retried");
                    return;
                } catch (RuntimeException resendEx) {
                    long processTimeEnd = System.currentTimeMillis();
                    long currentDuration = processTimeEnd - processTimeStart;

                    log.warn("Retry failed", resendEx);
                    notification = new Notification(NOTIFICATION_TYPE_FAILED, JMX_NAME, sequenceNumber, serviceCallInfo);
                    notification.setUserData(currentDuration + " ms");
                    sendNotification(notification);

                    if (alarmListener != null) {
                        if (ex.getMessage() != null) {
                            alarmListener.alarm("Retry failed: " + ex + " " + ex.getMessage());
                        } else {
                            alarmListener.alarm("Retry failed: " + ex.toString());
                        }
                    }

                    log.info("Message done: " + serviceCallInfo + " " + sdf.format(processTimeStart) + " " + sdf.format(processTimeEnd) + " in " + currentDuration + " ms, retry failed");
                    ProductionLog.info(sequenceNumber + " " + ProductionLog.directionOut + " " + serviceCallInfo + ": " + currentDuration + " ms, retry failed");

                    // The message is written to disk only when both a backout directory and a
                    // message logger are set; otherwise it is only logged.
                    if (backoutDirectory != null && messageLogger != null) {
                        log.info("backed out: JMSCorrelationID = " + message.getJMSCorrelationID() + ", JMSMessageID = " + message.getJMSMessageID());
                        messageLogger.write(message, backoutDirectory);
                    }

                    return;
                }
            }

            long processTimeEnd = System.currentTimeMillis();
            long currentDuration = processTimeEnd - processTimeStart;
            Message fatalResponseMessage;

            // A ResponseMessageConversionException carries the service's answer, so the fatal
            // response is built from that answer; other conversion failures build it from the
            // incoming request.
            if (ex instanceof ResponseMessageConversionException) {
                fatalResponseMessage = fatalResponseFactory.createFatalServiceResponse(session, ((ResponseMessageConversionException) ex).getServiceAnswer(), ex);
            } else {
                fatalResponseMessage = fatalResponseFactory.createFatalServiceResponse(session, message, ex);
            }

            // A null result means no fatal response could be built; the log text below names a
            // missing or unreadable JMSReplyTo as the cause.
            if (fatalResponseMessage != null) {
                String errorDetail = "";
                String appMonErrorCode = "";
                // The error code, when present, goes into the usage text, the production log and
                // the exit tracepoint, e.g. " (E123)" and "E123".
                MCFErrorCode mcfErrorCode = ex.getMCFErrorCode();

                if (mcfErrorCode != null) {
                    errorDetail = " (" + mcfErrorCode.getErrorCode() + ")";
                    appMonErrorCode = mcfErrorCode.getErrorCode();
                }

                putUsageDetails(qualifiedServiceName, currentDuration, "seq " + sequenceNumber + ": answer: FatalResponse" + errorDetail);
                notification = new Notification(NOTIFICATION_TYPE_FATAL_RESPONSE, JMX_NAME, sequenceNumber, serviceCallInfo);
                notification.setUserData(currentDuration + " ms");
                sendNotification(notification);

                log.info("Message done: " + serviceCallInfo + " " + sdf.format(processTimeStart) + " " + sdf.format(processTimeEnd) + " in " + currentDuration + " ms, answer: FatalResponse");
                ProductionLog.info(sequenceNumber + " " + ProductionLog.directionOut + " " + serviceCallInfo + ": " + currentDuration + " ms, answer: FatalResponse" + errorDetail);

                if (isSoap && appMonLogger != null) {
                    appMonLogger.logAppmonDetails(appMonLog, message, AppmonLogger.EXIT_TRACEPOINT, currentDuration, appMonErrorCode);
                }

                // Sent through the normal result path, so the fatal response gets the same
                // post-processing and destination as a regular answer, and the stored outcome
                // becomes ANSWER.
                handleResult(fatalResponseMessage, message, session);
            } else {
                putUsageDetails(qualifiedServiceName, currentDuration, "seq " + sequenceNumber + ": answer: FatalResponse failed");
                notification = new Notification(NOTIFICATION_TYPE_FAILED, JMX_NAME, sequenceNumber, serviceCallInfo);
                notification.setUserData(currentDuration + " ms");
                sendNotification(notification);
                log.warn("Received illegal message. Failed to send FatalResponse: no JMSReplyTo or problem reading JMSReplyTo");

                log.info("Message done: " + serviceCallInfo + " " + sdf.format(processTimeStart) + " " + sdf.format(processTimeEnd) + " in " + currentDuration + " ms, answer: FatalResponse failed");
                ProductionLog.info(sequenceNumber + " " + ProductionLog.directionOut + " " + serviceCallInfo + ": " + currentDuration + " ms, answer: FatalResponse failed");

                if (isSoap && appMonLogger != null) {
                    // The tracepoint gets the literal code "FAILED" because there is no error code
                    // to report.
                    appMonLogger.logAppmonDetails(appMonLog, message, AppmonLogger.EXIT_TRACEPOINT, currentDuration, "FAILED");
                }

                if (backoutDirectory != null && messageLogger != null) {
                    log.info("backed out: JMSCorrelationID = " + message.getJMSCorrelationID() + ", JMSMessageID = " + message.getJMSMessageID());
                    messageLogger.write(message, backoutDirectory);
                }
            }

            return;
        } finally {
            MDC.remove(MCFConstants.MDC_MSG_SEQ_NO);
        }
    }
    
    /**
     * Queue name used when requeueing messages after a conversion failure.
     */
    public void setListenQueueName(String listenQueueName) {
        this.listenQueueName = listenQueueName;
    }
    
    /**
     * Only logs the message ID at debug level; if reading the ID fails the log shows "unknown".
     */
    protected void processInternalMessage(Message message, Session session) {
        String correlationId = "unknown";

        try {
            correlationId = JmsUtils.getMessageId(message);
        } catch (JMSException ex) {
            // intentionally ignored
        }

        log.debug("Internal message received: ID = " + correlationId);
    }

    @Override
    protected Message buildMessage(Session session, Object result) throws JMSException {
        try {
            if (result instanceof Message) {
                return (Message) result;
            } else {
                return super.buildMessage(session, result);
            }
        } catch (MCFMessageConversionException ex) {
            log.warn("Invalid XML in service response: " + ex);
            throw ex;
        }
    }

    @Override
    protected void handleResult(Object result, Message request, Session session) throws JMSException {
        super.handleResult(result, request, session);
        sendAnswerStorage.set(AnswerType.ANSWER);
    }

    @Override
    protected void postProcessResponse(Message request, Message response) throws JMSException {
        super.postProcessResponse(request, response);
        // Marks the message as a response and adds the request's SBUS properties before the send
        // log line is written.
        response.setJMSType(MessageType.Response.toString());
        copySbusProperties(request, response);

        log.info("Sending response for JMSCorrelationID = \"" + JmsUtils.getMessageId(request) + "\", Destination " + request.getJMSReplyTo());
    }

    /**
     * Copies every request property whose name starts with "SBUS" and is not in the exclusion
     * list; null values are skipped, so a request with no SBUS properties yields none on the
     * response.
     */
    private void copySbusProperties(Message in, Message out) throws JMSException {
        Enumeration<String> propertyNames = in.getPropertyNames();

        if (propertyNames != null) {
            while (propertyNames.hasMoreElements()) {
                String propertyName = propertyNames.nextElement();

                if (propertyName.startsWith("SBUS") && !sbusPropertiesToIgnore.contains(propertyName)) {
                    Object propertyValue = in.getObjectProperty(propertyName);

                    if (propertyValue != null) {
                        out.setObjectProperty(propertyName, propertyValue);
                    }
                }
            }
        }
    }

    /**
     * Works out routing for a response: the request's reply-to data is stored on the response and
     * a destination is returned.
     */
    protected Destination getResponseDestination(Message request, Message response, Session session) throws JMSException {
        boolean useReplyToQueue = false;
        boolean returnToSbus = false;
        String sbusResponse = request.getStringProperty(MessagePropertyConstants.SBUS_RESPONSE);

        if (MessagePropertyConstants.SBUS_RESPONSE_TRUE.equals(sbusResponse)) {
            returnToSbus = true;
        }

        String sbusReplyTo = request.getStringProperty(MessagePropertyConstants.SBUS_JMS_REPLY_TO);
        Destination jmsReplyTo = request.getJMSReplyTo();

        // This holds when returnToSbus is true or useReplyToQueue is false; since useReplyToQueue
        // is set to false above, execution goes on to the SBUS path below.
        if (returnToSbus || !useReplyToQueue) {
        // return to SBUS
        } else {
            response.setJMSReplyTo(null);

            if (sbusReplyTo != null && sbusReplyTo.length() != 0) {
                // return to SBUS ReplyTo
                response.setBooleanProperty(MessagePropertyConstants.SBUS_DIRECT_REPLIED, Boolean.TRUE);
                return session.createQueue(sbusReplyTo);
            } else if (jmsReplyTo != null) {
                // return to JMS ReplyTo
                response.setBooleanProperty(MessagePropertyConstants.SBUS_DIRECT_REPLIED, Boolean.TRUE);
                return jmsReplyTo;
            }
        }

        // return to SBUS
        response.setJMSReplyTo(null);

        // An SBUS_JMS_REPLY_TO string on the request takes precedence. Otherwise the JMS reply-to
        // is recorded: a Queue by its queue name, any other destination by its toString text. In
        // both cases the request's JMSReplyTo is copied onto the response.
        if (sbusReplyTo != null && sbusReplyTo.length() != 0) {
            // return to SBUS ReplyTo
            response.setStringProperty(MessagePropertyConstants.SBUS_JMS_REPLY_TO, sbusReplyTo);
            response.setJMSReplyTo(request.getJMSReplyTo());
        } else if (jmsReplyTo != null) {
            // return to JMS ReplyTo
            if (jmsReplyTo instanceof Queue) {
                response.setStringProperty(MessagePropertyConstants.SBUS_JMS_REPLY_TO, ((Queue) jmsReplyTo).getQueueName());
            } else {
                response.setStringProperty(MessagePropertyConstants.SBUS_JMS_REPLY_TO, jmsReplyTo.toString());
            }

            response.setJMSReplyTo(request.getJMSReplyTo());
        }

        // return to default destination
        jmsReplyTo = resolveDefaultResponseDestination(session);

        // The value returned here is the default response destination; without one the response
        // cannot be routed and the send fails with this exception.
        if (jmsReplyTo == null) {
            throw new InvalidDestinationException("Cannot determine response destination: Request message does not contain reply-to destination, and no default response destination set.");
        }

        return jmsReplyTo;
    }

    public void setMessageLogger(MessageLogger messageLogger) {
        this.messageLogger = messageLogger;
    }

    /**
     * Sends with persistent delivery, the response's own priority and a time-to-live taken from
     * its SBUS_TIMETOLIVE property. The producer is closed even when sending fails.
     */
    protected void sendResponse(Session session, Destination destination, Message response) throws JMSException {
        MessageProducer producer = session.createProducer(destination);

        try {
            postProcessProducer(producer, response);

            long timeToLive;

            // A missing or non-numeric property makes getLongProperty throw, and the fallback 0
            // means, under JMS, that the message never expires.
            try {
                timeToLive = response.getLongProperty(MessagePropertyConstants.SBUS_TIMETOLIVE);
            } catch (RuntimeException ex) {
                timeToLive = 0l;
            }

            producer.send(response, DeliveryMode.PERSISTENT, response.getJMSPriority(), timeToLive);
        } finally {
            org.springframework.jms.support.JmsUtils.closeMessageProducer(producer);
        }

        // The debug log is written only after a send that did not throw.
        if (log.isDebugEnabled() && messageLogger != null) {
            messageLogger.log("Response send", log, response);
        }
    }

    /**
     * Empty and null both leave backout disabled; any other text is kept as the target directory.
     */
    public void setBackoutDirectory(String backoutDirectory) {
        if (backoutDirectory != null && backoutDirectory.length() == 0) {
            this.backoutDirectory = null;
        } else {
            this.backoutDirectory = backoutDirectory;
        }
    }

    /**
     * Optional; without an alarm listener, conversion failures on non-request messages are only
     * logged.
     */
    @Autowired(required = false)
    public void setAlarmListener(AlarmListener alarmListener) {
        this.alarmListener = alarmListener;
    }
    
    /**
     * The signal methods must be called on the thread that is running onMessage, because the
     * outcome is kept per thread.
     */
    public static void signalRetry() {
        sendAnswerStorage.set(AnswerType.RETRY);
    }
    
    public static void signalAnswer() {
        sendAnswerStorage.set(AnswerType.ANSWER);
    }
    
    /**
     * Also stores the error code for the SOAP exit tracepoint; the code stays set for this thread
     * until the next signalFault call.
     */
    public static void signalFault(String errorCode) {
        sendAnswerStorage.set(AnswerType.FAULT);
        appMonLogErrorStorage.set(errorCode);
    }
    
    public static void signalOneWay() {
        sendAnswerStorage.set(AnswerType.ONE_WAY);
    }
}
