package net.elrelia.mcf2.util;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TransactionInProgressException;

import net.elrelia.mcf2.exception.internal.InvalidMessageException;
import net.elrelia.mcf2.model.ServiceRequest;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.sender.MessageType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * MCFJmsTemplate uses a per-thread timeout for receiving data. It is also used for
 * message logging.
 *
 */
public
class MCFJmsTemplate extends JmsTemplate {

    private static final Log log = LogFactory.getLog(MCFJmsTemplate.class);

    /**
     * Message logger
     */
    protected MessageLogger messageLogger = new MessageLoggerImpl();

    /**
     * Storage of jms message ID of last provider message, per thread.
     */
    private static ThreadLocal<String> messageIdStorage = new ThreadLocal<String>();

    /**
     * Receive timeout as ThreadLocal, set per call by sendSync.
     */
    private static ThreadLocal<Long> receiveTimeoutStorage = new ThreadLocal<Long>() {
        @Override
        protected synchronized Long initialValue() {
            return 30000L;
        }
    };;

    public MCFJmsTemplate() {
    }

    public MCFJmsTemplate(ConnectionFactory connectionFactory) {
        super(connectionFactory);
    }

    /**
     * sendSync
     *
     * @param outQueueName Name of queue to send message
     * @param serviceRequest ServiceRequest which will be send
     * @param timeoutInMillis Timeout for client in milliseconds
     * @return ServiceResponse<?>
     */
    public ServiceResponse<?> sendSync(String outQueueName, ServiceRequest<?> serviceRequest, long timeoutInMillis) {

        final ServiceResponse<?> response;

        // send message
        convertAndSend(outQueueName, serviceRequest); // set messageIdStorage

        // receive message - filter by request/response correlation ID of message
        // just in case use both correlationID and messageID
        String correlationID = serviceRequest.getCorrelationID();
        if (!StringUtils.hasText(correlationID)) {
            correlationID = messageIdStorage.get();
        }
        // escape quotes for the selector string literal
        String selectorCorrelationID = (correlationID != null) ? correlationID.replace("'", "''") : null;
        String messageSelector = "JMSCorrelationID='" + selectorCorrelationID + "' and JMSType = '" + MessageType.Response + "'";

        // Activate detailed logging
        if (log.isDebugEnabled()) {
            log.debug("Message send, messageID = " + messageIdStorage.get() + ", correlationID = " + serviceRequest.getCorrelationID());
            log.debug("Receive started on " + serviceRequest.getReplyTo() + " with selector " + messageSelector);
        }

        // set timeout used by getReceiveTimeout()
        receiveTimeoutStorage.set(timeoutInMillis);

        // blocking receive, limited by the timeout set above
        response = (ServiceResponse<?>) receiveSelectedAndConvert(serviceRequest.getReplyTo(), messageSelector);
        if (log.isDebugEnabled()) {
            if (response != null) {
                if (messageLogger != null) {
                    messageLogger.log("response received", log, response.getIncomingMessage());
                } else {
                    log.debug("response received");
                }
            } else {
                log.debug("no response received");
            }
        }

        return response;
    }

    /**
     * Convert a Java object to a JMS message using the registered Spring
     * {@link MessageConverter} and send it to the specified destination. The
     * message id is extracted from the saved provider message.
     */
    public String convertAndSendMcf(String destinationName, Object message) throws JmsException {
        // send message
        convertAndSend(destinationName, message); // set messageIdStorage
        return messageIdStorage.get();
    }

    /**
     * Convert a Java object to a JMS asynchron message using the registered Spring
     * {@link MessageConverter} and send it to the specified destination. The
     * message id is extracted from the saved provider message.
     */
    public String convertAndSendAsync(String destinationName, final Object message) throws JmsException {
        // send message
        send(destinationName, new MessageCreator() {
            @Override
            public Message createMessage(Session session) throws JMSException {
                Message jmsMessage = getRequiredMessageConverter().toMessage(message, session);
                jmsMessage.setStringProperty("SBUS_AsyncRequest", "true");
                return jmsMessage;
            }
        });
        return messageIdStorage.get();
    }

    /**
     * Return the message converter for this template.
     *
     * @throws IllegalStateException if no message converter was specified
     * @see #setMessageConverter(MessageConverter)
     */
    private MessageConverter getRequiredMessageConverter() throws IllegalStateException {
        MessageConverter messageConverter = getMessageConverter();
        if (messageConverter == null) {
            throw new IllegalStateException(
                    "No 'messageConverter' specified. Check configuration of JmsTemplate.");
        }
        return messageConverter;
    }

    /**
     * Perform the actual sending operation, using the given JMS session.
     *
     * @param session the session to operate on
     * @param destination the JMS destination to send to
     * @param messageCreator callback to create a JMS message
     * @throws JMSException if thrown by JMS API methods
     * @see #createProducer
     * @see #doSend(javax.jms.MessageProducer, javax.jms.Message)
     * @see org.springframework.jms.support.JmsUtils#closeMessageProducer
     */
    @Override
    protected void doSend(Session session, Destination destination, MessageCreator messageCreator) throws JMSException {
        Assert.notNull(messageCreator, "MessageCreator must not be null");
        MessageProducer producer = createProducer(session, destination);
        try {
            Message message = messageCreator.createMessage(session);
            doSend(producer, message);
            if (log.isDebugEnabled()) {
                log.debug("doSend(...): session.getTransacted() = " + session.getTransacted());
                log.debug("doSend(...): isSessionLocallyTransacted(session) = " + isSessionLocallyTransacted(session));
            }
            if (session.getTransacted() && isSessionLocallyTransacted(session)) {
                // Transacted session created by this template -> commit.
                if (log.isDebugEnabled()) {
                    log.debug("[Spring] DO local commit for " + message.getJMSMessageID());
                }
                Assert.notNull(session, "Session must not be null");
                try {
                    session.commit();
                    if (log.isDebugEnabled()) {
                        log.debug("[Spring] DONE local commit for " + message.getJMSMessageID());
                    }
                } catch (TransactionInProgressException ex) {
                    log.warn("[Spring] (can be ignored) local commit failed with " + ex, ex);
                } catch (javax.jms.IllegalStateException ex) {
                    log.warn("[Spring] (can be ignored) local commit failed with " + ex, ex);
                } catch (JMSException ex) {
                    log.warn("[Spring] local commit failed with " + ex, ex);
                    throw ex;
                } catch (RuntimeException ex) {
                    log.warn("[Spring] local commit failed with " + ex, ex);
                    throw ex;
                }

            } else {
                if (log.isDebugEnabled()) {
                    log.debug("[Spring] NO local commit for " + message.getJMSMessageID());
                }
            }

        } finally {
            org.springframework.jms.support.JmsUtils.closeMessageProducer(producer);
        }
    }

    /**
     * Send the given message to the specified destination.
     *
     * @param producer the JMS MessageProducer to send with
     * @param message the JMS Message to send
     * @throws JMSException if thrown by JMS API methods
     */
    @Override
    protected void doSend(MessageProducer producer, Message message) throws JMSException {

        // check messages before send
        validate(message);

        // write with the message's own priority
        int priority = message.getJMSPriority();

        // read with fallback to defaults (TTL = 0)
        long timeToLive;

        // fall back to 0 if reading the property throws a RuntimeException
        try {
            timeToLive = message.getLongProperty("SBUS_TIMETOLIVE");
        } catch (RuntimeException ex) {
            timeToLive = Message.DEFAULT_TIME_TO_LIVE;
        }

        // send jms message
        producer.send(message, getDeliveryMode(), priority, timeToLive);

        // Log message if debug is enabled
        this.doSendMessageLog(message);

        // store send message id
        messageIdStorage.set(message.getJMSMessageID());
    }

    /**
     * doSendMessageLog
     */
    protected void doSendMessageLog(Message message) {
        if (log.isDebugEnabled() && messageLogger != null) {
            this.messageLogger.log("sending message", log, message);
        }
    }

    /**
     * Validate text message before send
     * Validate outgoing message for correct JMSReplyTo value - stop send with exeption if NULL.
     * @throws InvalidMessageException, JMSException
     */
    protected void validate(Message message) throws InvalidMessageException, JMSException {
        // check type
        if (!(message instanceof TextMessage)) {
            throw new InvalidMessageException("Not a TextMessage");
        }

        // check replyto 
        String jmsType = message.getJMSType();
        if ((jmsType !=null) && (jmsType.equals(MessageType.Request.toString())) && 
              (message.getJMSReplyTo() == null)) {
            throw new InvalidMessageException("JMSReplyTo is null");
        }

        // check body
        TextMessage textMessage = (TextMessage) message;
        if (!StringUtils.hasText(textMessage.getText())) {
            throw new InvalidMessageException("Content of message is null or empty");
        }
    }

    /**
     * Get receive timeout value in milliseconds
     *
     * @return Receive timeout value in milliseconds
     */
    public long getReceiveTimeout() {
        return receiveTimeoutStorage.get();
    }

    /**
     * Set message logger
     * @param messageLogger MessageLogger
     */
    public void setMessageLogger(MessageLogger messageLogger) {
        this.messageLogger = messageLogger;
    }

    @Deprecated
    @Override
    public void setPriority(int priority) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public void setTimeToLive(long timeToLive) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public void setReceiveTimeout(long receiveTimeout) throws UnsupportedOperationException {
        // Is set by sendSync method
        throw new UnsupportedOperationException();
    }
}
