/*
 * Receives JMS text messages from a listener container and passes each one to a web-service
 * message receiver, sending any reply back over JMS. onMessage delegates to handleMessage.
 * handleMessage rejects non-text messages and saves and drops messages whose delivery count has
 * reached the backout threshold. It then wraps the request in an inner receiver connection and
 * hands it to handleConnection. A RetryException raises an alarm and requeues the request through
 * the requeue handler, and SOAP parse failures become conversion exceptions. The inner connection
 * copies priority and bus properties onto the response, picks the reply destination from request
 * properties, and sends with a producer created on the session that delivered the request.
 */
package org.springframework.ws.transport.jms;

import com.ixvoza.mcf2.ws.utils.MessagePropertyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import net.elrelia.mcf2.exception.RetryException;
import net.elrelia.mcf2.exception.base.MCFErrorCode;
import net.elrelia.mcf2.exception.internal.MCFMessageConversionException;
import net.elrelia.mcf2.listener.MCFMessageListenerAdapter;
import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.monitoring.AlarmListener;
import net.elrelia.mcf2.util.JmsUtils;
import net.elrelia.mcf2.util.MessageLogger;
import net.elrelia.mcf2.util.MessageLoggerImpl;
import net.elrelia.mcf2.util.ProductionLog;
import net.elrelia.mcf2.util.RequeueHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.MessagePostProcessor;
import org.springframework.jms.listener.SessionAwareMessageListener;
import org.springframework.jms.listener.adapter.ListenerExecutionFailedException;
import org.springframework.util.StringUtils;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessageException;
import org.springframework.ws.transport.EndpointAwareWebServiceConnection;
import org.springframework.ws.transport.support.SimpleWebServiceMessageReceiverObjectSupport;
import org.xml.sax.SAXParseException;

/**
 * Message listener to be invoked by a Jms container.
 * Requires a WebServiceMessageReceiver object, probably via a MessageDispatcher.
 *
 * This class delegates to a WebServiceMessageReceiver object, which does the actual XML handling. The latter will
 * typically be implemented using a MessageDispatcher that dispatches the incoming message to an endpoint.
 */
public class McfWebServiceMessageListener extends SimpleWebServiceMessageReceiverObjectSupport
    implements SessionAwareMessageListener<Message> {

  /** Constant that indicates the platform's default text message encoding (<code>UTF-8</code>). */
  public static final String DEFAULT_TEXT_MESSAGE_ENCODING = "UTF-8";

  /**
   * Uses a fixed category string rather than the class, so logging configuration must be keyed on
   * that string.
   */
  private static final Log log = LogFactory.getLog("com.ixvoza.mcf2.ws.jms.McfWebServiceMessageListener");

  /**
   * Passed to every receiver connection to read and write text bodies; nothing here changes it, so
   * it stays UTF-8.
   */
  private String textMessageEncoding = DEFAULT_TEXT_MESSAGE_ENCODING;

  /**
   * Queue that retried requests are resent to by the requeue handler; null if never set.
   */
  private String listenQueueName;

  /**
   * Required field injection; used only on the RetryException path.
   */
  @Autowired
  private RequeueHandler requeueHandler;

  /**
   * Optional; when null, retries raise no alarm.
   */
  private AlarmListener alarmListener;

  /**
   * Set on each connection and applied to the response just before sending; null means the
   * response is sent unchanged.
   */
  private MessagePostProcessor postProcessor;

  /**
   * Writes backed-out messages to the backout directory and logs outgoing responses at debug
   * level.
   */
  private MessageLogger messageLogger = new MessageLoggerImpl();

  /**
   * Null disables backout; the setter turns an empty string into null.
   */
  private String backoutDirectory;

  /**
   * Zero, the default, disables backout.
   */
  private int backoutThreshold;

  /**
   * Queue name that responses returning to SBUS are sent to, resolved with session.createQueue.
   */
  private String defaultResponseQueueName;
  
  
  public void setDefaultResponseQueueName(String defaultResponseQueueName) {
    this.defaultResponseQueueName = defaultResponseQueueName;
  }


  public void setPostProcessor(MessagePostProcessor postProcessor) {
    this.postProcessor = postProcessor;
  }

  public void setListenQueueName(String listenQueueName) {
    this.listenQueueName = listenQueueName;
  }

  /**
   * Conversion exceptions are rethrown unchanged, and a JmsTransportException is unwrapped so the
   * container sees the underlying JMSException. Anything else is logged and wrapped in
   * ListenerExecutionFailedException.
   */
  @Override
  public void onMessage(Message message, Session session) throws JMSException {
    try {
      handleMessage(message, session);
    } catch (MCFMessageConversionException ex) {
      throw ex;
    } catch (JmsTransportException ex) {
      throw ex.getJmsException();
    } catch (Exception ex) {
      log.warn("handleMessage failed", ex);
      throw new ListenerExecutionFailedException("handleMessage failed", ex);
    }
  }

  /**
   * Handles the given JMS message and creates a response. Uses a JmsReceiverConnection to propagate the message and
   * the response streams.
   *
   * @param request the incoming Jms message
   * @param session the session in case a response is sent
   * @throws Exception in case of failures
   */
  protected void handleMessage(Message request, Session session) throws MCFMessageConversionException, Exception {

    // Checked first because the cast to TextMessage below depends on it.
    if (!(request instanceof TextMessage)) {
      String error = "Wrong message type: [" + request.getClass() + "]. Only TextMessages can be handled.";
      log.debug(error);
      throw new MCFMessageConversionException(MCFErrorCode.SOAP_WRONG_MESSAGE_TYPE, null, error);
    }

    // backout?
    if (backoutThreshold != 0 && backoutDirectory != null && messageLogger != null) {
      // Backout runs only when the threshold is nonzero, a directory is set and a logger exists.
      int retries = 0;
      try {
        // A missing property gives null, and Integer.valueOf(null) throws NumberFormatException,
        // so retries stays 0 and the message is processed normally.
        retries = Integer.valueOf(request.getStringProperty(MessagePropertyConstants.JMSX_DELIVERY_COUNT));
      } catch (NumberFormatException e) {
        // JMSXDeliveryCount property missing or not numeric
      }
      // With threshold 3 and JMSXDeliveryCount "3", 3 >= 3, so the message is written to the
      // directory and the method returns without dispatching or throwing.
      if (retries >= backoutThreshold) {
        log.info("handleMessage: JMSCorrelationID = " + request.getJMSCorrelationID() + ", JMSMessageID = "
            + request.getJMSMessageID() + " backed out (no of retries: " + retries + ")");
        messageLogger.write(request, backoutDirectory);
        return;
      } 
    }

    // handleConnection reads the request from this connection and, if a response is produced,
    // calls onSendBeforeWrite and then onSendAfterWrite.
    JmsReceiverConnection connection = new McfJmsReceiverConnection((TextMessage) request, textMessageEncoding, session);
    connection.setPostProcessor(postProcessor);
    try {
      handleConnection(connection);
    } catch (RetryException re) {
      if (log.isDebugEnabled()) {
        log.debug("RetryException: " + re);
      }

      // The alarm text is the exception's string, followed by its message when one is present.
      if (alarmListener != null) {
        if (re.getMessage() != null) {
          alarmListener.alarm(re + " " + re.getMessage());
        } else {
          alarmListener.alarm(re.toString());
        }
      }
      // Falls back to "unknown" so the production log line always names an action.
      String soapAction = MessagePropertyUtils.getSoapAction(request);
      if (!StringUtils.hasText(soapAction)) {
        soapAction = "unknown";
      }
      ProductionLog.info(MCFMessageListenerAdapter.sequenceNumberStorage.get() + " " + ProductionLog.directionNone + " " + soapAction
          + ": retry after " + this.requeueHandler.getRetryDelay() + " ms");
      // The adapter is told about the retry before the request is resent. The exception is not
      // rethrown, so onMessage returns normally after the resend.
      MCFMessageListenerAdapter.signalRetry();
      requeueHandler.sleepAndResend(listenQueueName, JmsUtils.getMessageId(request), request);
    } catch (IllegalStateException ise) {
      // Matches this one message text to log hints that the request may just be malformed XML; the
      // exception is rethrown in every case.
      if ("Could not find SAAJ on the classpath".equals(ise.getMessage())) {
        log.warn("!!! MCF2 workaround for SpringWS 1.5.8 bug !!!");
        log.warn("!!! Maybe misleading Exception thrown: java.lang.IllegalStateException: Could not find SAAJ on the classpath !!!");
        log.warn("!!! Received message may just contain non well-formed XML! !!!");
      }
      throw ise;
    } catch (SaajSoapMessageException ssme) {
      if (!log.isDebugEnabled()) {
        log.info("handleConnection failed: " + ssme);
      } else {
        log.debug("handleConnection failed", ssme);
      }
      // The details start as the wrapper's message; each SAXParseException found in the cause
      // chain is put in front.
      String details = ssme.getMessage();
      SAXParseException spe = null;
      Throwable cause = ssme;
      int count = 0;
      // Walks at most six causes: count is incremented after each one and the loop stops once it
      // exceeds 5. With message "M" and one SAX cause "S", details become "S; M".
      while ((cause = cause.getCause()) != null) {
        if (cause instanceof SAXParseException) {
          spe = (SAXParseException) cause;
          details = cause.getMessage() + "; " + details;
          log.info("handleConnection failed, cause: " + spe);
        }
        if (++count > 5)
          break;
      }
      throw new MCFMessageConversionException(MCFErrorCode.SOAP_XML_PROBLEM, ssme, details);
    }
  }

  /**
   * Specifies the directory in which backed out messages are saved.
   */
  public void setBackoutDirectory(String backoutDirectory) {
    // An empty string is stored as null, which switches backout off just like an unset directory.
    if (backoutDirectory != null && backoutDirectory.length() == 0) {
      this.backoutDirectory = null;
    } else {
      this.backoutDirectory = backoutDirectory;
    }
  }

  /**
   * Specifies the number of deliveries after which a message is backed out.
   */
  public void setBackoutThreshold(int backoutThreshold) {
    this.backoutThreshold = backoutThreshold;
  }

  /**
   * @param alarmListener the alarmListener to set
   */
  @Autowired(required = false)
  public void setAlarmListener(AlarmListener alarmListener) {
    this.alarmListener = alarmListener;
  }

  /**
   * Private class that propagates an incoming JMS message and a possible response message. Generates a response queue
   * if necessary. Methods defined in the JmsTransportConnection interface delegate to the particular streams.
   */
  private class McfJmsReceiverConnection extends JmsReceiverConnection implements EndpointAwareWebServiceConnection {

    /**
     * Kept so onSendAfterWrite can create the producer and queues on the same session that
     * received the request.
     */
    private Session session;

    /**
     * Constructs a new <code>JmsReceiverConnection</code> with the given incoming message.
     *
     * @param requestMessage the incoming Jms message
     */
    public McfJmsReceiverConnection(TextMessage requestMessage, String encoding, Session session) {
      super(requestMessage, encoding, session);
      this.session = session;
    }

    @Override
    protected void onSendBeforeWrite(WebServiceMessage message) throws IOException {
      // The base step runs first because the copying below reads the response message.
      super.onSendBeforeWrite(message);
      Message request = getRequestMessage();
      Message response = getResponseMessage();
      try {
        // copy JMSPriority and SBUS JMS properties and SOAPJMS property
        response.setJMSPriority(request.getJMSPriority());
        MessagePropertyUtils.copySbusProperties(request, response);
        response.setStringProperty(MessagePropertyConstants.SOAPJMS_TARGET_SERVICE, request.getStringProperty(MessagePropertyConstants.SOAPJMS_TARGET_SERVICE));
      } catch (JMSException ex) {
        // The JMSException is wrapped because this override may only throw IOException.
        IOException ioEx = new IOException("problem handling response properties");
        ioEx.initCause(ex);
        throw ioEx;
      }
    }

    /**
     * Sends only when the request carries a JMSReplyTo; otherwise the response is dropped with an
     * error log. Delivery mode and priority mirror the request, and the time-to-live is computed
     * from it. The producer is closed in finally even when sending fails, and JMS errors become
     * JmsTransportException, which onMessage unwraps.
     */
    protected void onSendAfterWrite(WebServiceMessage message) throws IOException {
      Message requestMessage = getRequestMessage();
      Message responseMessage = getResponseMessage();
      MessageProducer messageProducer = null;
      try {
        if (requestMessage.getJMSReplyTo() != null) {
          Destination replyTo = getResponseDestination(requestMessage, responseMessage, session);
          messageProducer = session.createProducer(replyTo);
          messageProducer.setDeliveryMode(requestMessage.getJMSDeliveryMode());
          messageProducer.setPriority(requestMessage.getJMSPriority());
          long timeToLive = JmsUtils.calcTimeToLiveWithAddition(requestMessage);
          messageProducer.setTimeToLive(timeToLive);
          // The post processor may return a different message, and that one is what gets sent.
          if (McfWebServiceMessageListener.this.postProcessor != null)
            responseMessage = McfWebServiceMessageListener.this.postProcessor.postProcessMessage(responseMessage);
          messageProducer.send(responseMessage);
          log.info("Sending response for JMSCorrelationID = \"" + JmsUtils.getMessageId(requestMessage)
              + "\", Destination " + requestMessage.getJMSReplyTo());

          if (log.isDebugEnabled() && messageLogger != null) {
            messageLogger.log("Sending response", log, responseMessage);
          }
        } else {
          log.error("response DISCARDED: JMSReplyTo is null");
        }
      } catch (JMSException e) {
        throw new JmsTransportException(e);
      } finally {
        org.springframework.jms.support.JmsUtils.closeMessageProducer(messageProducer);
      }
    }

    /**
     * Determines the JMS Destination that should be used to send responses to.
     *
     * If no direct reply is made, returns the default response Destination.
     *
     * @return response destination
     */
    protected Destination getResponseDestination(Message request, Message response, Session session)
        throws JMSException {
      // Without SBUS_RESPONSE set to the true value, a non-empty SBUS_JMS_REPLY_TO wins, e.g. "Q1"
      // gives queue Q1 and the direct-replied flag. Otherwise JMSReplyTo is used if present. In
      // every other case, including SBUS_RESPONSE true, control falls through to the
      // return-to-SBUS branch.
      boolean returnToSbus = false;

      // check SBUS_Response property of request
      String sbusResponse = request.getStringProperty(MessagePropertyConstants.SBUS_RESPONSE);
      if (MessagePropertyConstants.SBUS_RESPONSE_TRUE.equals(sbusResponse)) {
        returnToSbus = true;
      }

      // get SBUS_JMSReplyTo
      String sbusReplyTo = request.getStringProperty(MessagePropertyConstants.SBUS_JMS_REPLY_TO);

      // get JMSReplyTo (someone else may have already set this property)
      Destination jmsReplyTo = request.getJMSReplyTo();

      if (!returnToSbus) { // direct reply?
        // Cleared so a direct reply does not carry a reply destination of its own.
        response.setJMSReplyTo(null);
        if (sbusReplyTo == null || sbusReplyTo.length() == 0) {
          // use JMSReplyTo for the response in case of direct reply
          if (jmsReplyTo != null) {
            response.setBooleanProperty(MessagePropertyConstants.SBUS_DIRECT_REPLIED, true);
            return jmsReplyTo;
          }
        } else {
          // use destination given by SBUS_JMSReplyTo in case of direct reply
          response.setBooleanProperty(MessagePropertyConstants.SBUS_DIRECT_REPLIED, true);
          return session.createQueue(sbusReplyTo);
        }
      }

      // return to SBUS!
      response.setJMSReplyTo(null);
      // The reply target is recorded on the response: as the queue name when JMSReplyTo is a
      // Queue, otherwise as its toString. The JMSReplyTo header is copied too; an explicit
      // SBUS_JMS_REPLY_TO is copied as given.
      if (sbusReplyTo == null || sbusReplyTo.length() == 0) {
        if (jmsReplyTo != null) {
          if (jmsReplyTo instanceof Queue) {
            response.setStringProperty(MessagePropertyConstants.SBUS_JMS_REPLY_TO, ((Queue) jmsReplyTo).getQueueName());
          } else {
            response.setStringProperty(MessagePropertyConstants.SBUS_JMS_REPLY_TO, jmsReplyTo.toString());
          }
          response.setJMSReplyTo(request.getJMSReplyTo());
        }
      } else {
        response.setStringProperty(MessagePropertyConstants.SBUS_JMS_REPLY_TO, sbusReplyTo);
        response.setJMSReplyTo(request.getJMSReplyTo());
      }

      // responses returning to SBUS are sent to the default response queue
      Destination inputQueue = session.createQueue(defaultResponseQueueName);
      if (inputQueue != null) {
        return inputQueue;
      }

      // Reached only when createQueue yields null for the default response queue name.
      throw new InvalidDestinationException(
          "Cannot determine response destination: Request message does not contain reply-to "
              + "destination, and no default response destination set."
      );

    }

    /**
     * Four extra names are returned before the base names. JMSType is answered by
     * getRequestHeaders below, and the other names go to the base implementation.
     */
    @Override
    protected Iterator<?> getRequestHeaderNames() throws IOException {
      // additional header names offered before the standard ones
      List<String> sbusHeaderNames = new ArrayList<String>();
      sbusHeaderNames.add("JMSType");
      sbusHeaderNames.add(MessagePropertyConstants.SERVICE_NAME);
      sbusHeaderNames.add(MessagePropertyConstants.SERVICE_NAME_ORIG);
      sbusHeaderNames.add(MessagePropertyConstants.SBUS_ADDITIONAL_INFO);

      Iterator<String> iter = (Iterator<String>) super.getRequestHeaderNames();
      return new ExpandableIterator<String>(iter, sbusHeaderNames.iterator());
    }

    @Override
    protected Iterator<?> getRequestHeaders(String name) throws IOException {
      // A JMSException yields "-", so the JMSType header always has exactly one value.
      if ("JMSType".equals(name)) {
        Message request = getRequestMessage();
        List<String> list = new ArrayList<String>();
        try {
          list.add(request.getJMSType());
        } catch (JMSException ex) {
          list.add("-");
        }
        return list.iterator();
      } else {
        return super.getRequestHeaders(name);
      }
    }

    @Override
    public void endpointNotFound() {
      // Only logs; no response is sent from here.
      log.error("endpointNotFound");
    }

  }

  /**
   * Yields every element of the expansion first, then those of the wrapped iterator: expansion [a,
   * b] and iterator [c] give a, b, c. Duplicates are not filtered, and remove is unsupported.
   */
  private class ExpandableIterator<E> implements Iterator<E> {
    Iterator<E> iter;
    Iterator<E> expansion;

    public ExpandableIterator(Iterator<E> iter, Iterator<E> expansion) {
      this.iter = iter;
      this.expansion = expansion;
    }

    public boolean hasNext() {
      if (expansion.hasNext()) {
        return true;
      }
      return iter.hasNext();
    }

    public E next() {
      if (expansion.hasNext()) {
        return expansion.next();
      }
      return iter.next();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

}
