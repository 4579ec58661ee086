package net.elrelia.mcf2.util;

import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TransactionInProgressException;

import net.elrelia.mcf2.exception.internal.InvalidMessageException;
import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.model.ServiceRequest;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.sender.MessageType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.support.JmsUtils;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Extension to the Spring JmsTemplate that allows the Spring framework to work with the MCF.
 * MCFJmsTemplate uses a per-thread timeout for receiving data. It is also used for
 * message logging.
 * 
 */
public class MCFJmsTemplate extends JmsTemplate {

    /** Logging via commons logging */
    private static final Log log = LogFactory.getLog(MCFJmsTemplate.class);

	/** Log message on level DEBUG */
	protected MessageLogger messageLogger = new MessageLoggerImpl();

	/** JMSMessageID of the last message sent by the current thread */
	private static ThreadLocal<String> messageIdStorage = new ThreadLocal<String>();

	/**
	 * true keeps the configured delivery mode for every message. false lets doSend send sync
	 * messages that carry a TTL as NON_PERSISTENT.
	 */
	private boolean syncMsgPersistent = true;

    /**
     * Receive timeout as ThreadLocal, set per call by sendSync.
     */
    private static ThreadLocal<Long> receiveTimeoutStorage = new ThreadLocal<Long>() {
		// 30000 ms is used on threads where sendSync has not run. A value set by sendSync stays on
		// the thread for later receives.
		protected synchronized Long initialValue() {
		    return 30000L;
		}
    };
	
    /**
     * constructor for the MCFJmsTemplate
     */
    public MCFJmsTemplate() {
	
    }


    /**
	 * Constructor to use a given connectionfactory
	 * 
	 * @param connectionFactory
	 */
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
	public ServiceResponse<?> sendSync(final String outQueueName,
			final ServiceRequest<?> serviceRequest, long timeoutInMillis) {

		// This ends in doSend, which stores the JMSMessageID just sent in messageIdStorage. The
		// fallback below reads that value.
		convertAndSend(outQueueName, serviceRequest);

		String correlationID = serviceRequest.getCorrelationID();
		// Without a correlation ID, the reply is matched against the request's own JMSMessageID.
		// String.valueOf turns a null ID into the text null, and an ID a'b becomes 'a''b' in the
		// selector.
		if (!StringUtils.hasText(correlationID)) {
			correlationID = messageIdStorage.get();
		}

		// quotes are doubled so the value stays a single selector literal
		String messageSelector = "JMSCorrelationID='" + String.valueOf(correlationID).replace("'", "''") + "' and JMSType = '" + MessageType.Response + "'";
		if(log.isDebugEnabled()) {
			log.debug("Message send, messageID = " + messageIdStorage.get() + ", correlationID = " + serviceRequest.getCorrelationID());
			log.debug("Receive started on " + serviceRequest.getReplyTo() + " with selector " + messageSelector);
		}

		// Must be set before the receive, because the receive reads its timeout through
		// getReceiveTimeout.
		receiveTimeoutStorage.set(timeoutInMillis);

		// Takes only a reply with the matching correlation ID and the Response type. Returns null
		// when none arrives within the timeout.
		ServiceResponse<?> response = (ServiceResponse<?>) receiveSelectedAndConvert(
				serviceRequest.getReplyTo(), messageSelector);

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
	public String convertAndSendMcf(String destinationName, final Object message) throws JmsException {
		// Returns the JMSMessageID that doSend stored on this thread during this send.
		convertAndSend(destinationName, message);

		return messageIdStorage.get();
	}


	/**
	 * Convert a Java object to a JMS asynchron message using the registered Spring
	 * {@link MessageConverter} and send it to the specified destination. The
	 * message id is extracted from the saved provider message.
	 */
	public String convertAndSendAsync(String destinationName, final Object message) throws JmsException {
		send(destinationName, new MessageCreator() {

			@Override
			public Message createMessage(Session session) throws JMSException {
				// Same conversion as convertAndSend plus the async marker. The marker keeps doSend
				// from switching the message to NON_PERSISTENT.
				Message jmsMessage = getRequiredMessageConverter().toMessage(message, session);
				jmsMessage.setStringProperty(MessagePropertyConstants.SBUS_ASYNC_REQUEST,
						MessagePropertyConstants.SBUS_ASYNC_REQUEST_TRUE);
				return jmsMessage;
			}
		});

		return messageIdStorage.get();
	}



    /**
	 * Checks that a MessageConverter has been set.
	 * 
	 * @throws IllegalStateException
	 *             if no MessageConverter has been set.
	 */
	private MessageConverter getRequiredMessageConverter()
			throws IllegalStateException {
		// Called inside createMessage, so a missing converter surfaces as an IllegalStateException
		// from the send call.
		MessageConverter converter = getMessageConverter();
		if (converter == null) {
			throw new IllegalStateException(
					"No 'messageConverter' specified. Check configuration of JmsTemplate.");
		}
		return converter;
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
    protected void doSend(Session session, Destination destination, MessageCreator messageCreator) throws JMSException {
        // Unlike the plain send path, a locally transacted session is committed right after each
        // message. The producer is closed whatever happens.
        Assert.notNull(messageCreator, "MessageCreator must not be null");
        MessageProducer producer = createProducer(session, destination);
        try {
            Message message = messageCreator.createMessage(session);            
            doSend(producer, message);
            if (log.isDebugEnabled()) {
    	    log.debug("doSend(...): session.getTransacted() = " + session.getTransacted());
    	    log.debug("doSend(...): isSessionLocallyTransacted(session) = " + isSessionLocallyTransacted(session));
            }
	// Commits only when the session is transacted and not bound to an outer transaction. An
	// externally managed session is left uncommitted here.
	if (session.getTransacted() && isSessionLocallyTransacted(session)) {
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
		// These two commit failures are logged and swallowed, so the send returns normally. Every
		// other failure is rethrown.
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
            // Runs even when creating, sending or committing throws.
            JmsUtils.closeMessageProducer(producer);
        }
    }
    
    /**
     * Priority comes from the message header and TTL from the SBUS_TIMETOLIVE property, not from
     * template settings. This is why the matching setters throw.
     */
    protected void doSend(MessageProducer producer, Message message) throws JMSException {
		validate(message);

		int priority = message.getJMSPriority();
		long timeToLive;

		try {
			// Under JMS conversion rules, a missing or non-numeric property throws a runtime
			// exception. That case maps to TTL 0, meaning no expiry.
			timeToLive = message.getLongProperty(MessagePropertyConstants.SBUS_TIMETOLIVE);
		} catch (RuntimeException r) {
			timeToLive = 0;
		}

		String asyncRequest = message.getStringProperty(MessagePropertyConstants.SBUS_ASYNC_REQUEST);
		int deliveryMode = getDeliveryMode();

		// NON_PERSISTENT applies only when the flag is off, a TTL is set and the message is not
		// marked async. All other messages keep the template's delivery mode.
		if (!syncMsgPersistent && timeToLive != 0 && !MessagePropertyConstants.SBUS_ASYNC_REQUEST_TRUE.equals(asyncRequest)) {
			// set delivery mode NON_PERSISTENT (for sync messages as default)
			deliveryMode = DeliveryMode.NON_PERSISTENT;
		}

		producer.send(message, deliveryMode, priority, timeToLive);

		// Logged after the send, so headers assigned by the provider, such as JMSMessageID, are
		// included.
		doSendMessageLog(message);

		// store messageID in ThreadLocal. This is needed to 'separate' the send from the
		// transactional receive.
		messageIdStorage.set(message.getJMSMessageID());
	}

	/**
	 * doSendMessageLog
	 */
	protected void doSendMessageLog(Message message) {
		// Nothing is built for the log unless debug is enabled.
		if (log.isDebugEnabled()) {
			// good place to log copy of message...
			if (messageLogger != null) {
				messageLogger.log("sending message", log, message);
			}
		}
	}

	/**
	 * @param message
	 * @throws InvalidMessageException
	 * @throws JMSException
	 */
	protected void validate(Message message) throws InvalidMessageException, JMSException {
		// Check Message Type -> must be TextMessage
		if (!(message instanceof TextMessage)) {
			// Only text messages are sent, and any other type is rejected before the producer is
			// used.
			throw new InvalidMessageException("Not a TextMessage");
		}

		// Check for Request
		String jmsType = message.getJMSType();
		// A Request must carry a JMSReplyTo. Other types may omit it.
		if (jmsType != null
				&& jmsType.equals(MessageType.Request.toString())
				&& message.getJMSReplyTo() == null) {
			throw new InvalidMessageException("JMSReplyTo is null");
		}

		//Check Message Content -> must not be empty
		TextMessage textMessage = (TextMessage) message;
		// Null, empty and whitespace-only bodies are rejected.
		if (!StringUtils.hasText(textMessage.getText())) {
			throw new InvalidMessageException("Content of message is null or empty");
		}	
	}
  
    /**
     * Get ReceiveTimeout
     */
    public long getReceiveTimeout() {
		// Overrides JmsTemplate so every receive on this thread uses the per-thread value.
		return receiveTimeoutStorage.get();
	}

    /**
     * Set a different message logger. Per default using MessageLoggerImpl
     * 
     * @param messageLogger
     */
    public void setMessageLogger(MessageLogger messageLogger) {
    	this.messageLogger = messageLogger;
    }
    
    /**
     * Priority is read from each message in doSend, so a template-wide priority is refused.
     */
    @Deprecated
    @Override
    public void setPriority(int _priority) throws UnsupportedOperationException {
    	throw new UnsupportedOperationException();
    }
    
    /**
     * TTL is read per message from SBUS_TIMETOLIVE, so a template-wide TTL is refused.
     */
    @Deprecated
    @Override
    public void setTimeToLive(long _ttl) throws UnsupportedOperationException {
    	throw new UnsupportedOperationException();
    }
    
    /**
     * The receive timeout is per thread and is set through sendSync.
     */
    @Deprecated
    @Override
    public void setReceiveTimeout(long _rTimeOut) throws UnsupportedOperationException {
    	throw new UnsupportedOperationException();
    }

	/**
	 * false allows NON_PERSISTENT delivery for sync messages that carry a TTL.
	 */
	public void setSyncMsgPersistent(boolean persistent) {
		this.syncMsgPersistent = persistent;
	}
}
