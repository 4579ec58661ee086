package net.elrelia.mcf2.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.JMSException;
import javax.jms.Message;

import net.elrelia.mcf2.model.MessagePropertyConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hilfsklasse zum Requeue von Nachrichten.
 */
public class RequeueHandler {

  private static final Log log = LogFactory.getLog(RequeueHandler.class);

  /**
   * Zu benutzendes JmsTemplate.
   */
  private MCFJmsTemplate jmsTemplate; 

  /**
   * Wartezeit in Millisekunden in sleepAndResend.
   */
  private long retryDelay;
  
  /**
   * set für JMS-Template.
   */
  public void setJmsTemplate(MCFJmsTemplate jmsTemplate) {
    this.jmsTemplate = jmsTemplate;
  }

  /**
   * set für Wartezeit.
   */
  public void setRetryDelay(long retryDelay) {
    this.retryDelay = retryDelay;
  }
  public long getRetryDelay() {
    return retryDelay;
  }
  
  /**
   * Wartet die Wartezeit ab, senkt die JMSPriority um 1 (minimal 0) und stellt die Nachricht erneut ein.
   *
   * @param retryQueueName Name der Warteschlange.
   * @param correlationID Pseudo-Korrelation.
   * @param message Nachricht.
   */
  public void sleepAndResend(String retryQueueName, String correlationID, Message message) {

    log.info("sleepAndResend: waiting " + retryDelay + " ms, JMSCorrelationID = \"" + correlationID + "\"");
    // The calling thread is blocked for retryDelay. If it is interrupted, ThreadUtils sets the
    // interrupt flag again and the resend goes ahead at once.
    ThreadUtils.sleep(retryDelay);
    try {
      // Each retry lowers the priority by one, down to a floor of 0: a message sent at 4 goes out
      // as 3, then 2, and stays at 0. If this fails, it is only logged and the message is still
      // requeued.
      message.setJMSPriority(Math.max(message.getJMSPriority() - 1, 0));
    } catch (JMSException ex) {
      if (log.isDebugEnabled()) {
        log.warn("Can not decrease JMSPriority.", ex);
      } else {
        log.warn("Can not decrease JMSPriority: " + ex);
      }
    }
    requeue(retryQueueName, correlationID, message);
  }
  
  /**
   * Stellt eine Nachricht in die angegebene Warteschlange ein und erhöht den Requeue-Zähler.
   *
   * @param queueName Name der Warteschlange.
   * @param correlationID Pseudo-Korrelation.
   * @param message Nachricht.
   */
  public void requeue(String queueName, String correlationID, Message message) {
    log.info("requeue: " + queueName + ", JMSCorrelationID = \"" + correlationID + "\"");
    try {
      JmsUtils.preparePropertyWrite(message);
      message.setLongProperty(MessagePropertyConstants.SBUS_TIMETOLIVE, JmsUtils.calcTimeToLiveWithAddition(message));
      // Herkunftsinformation nur beim ersten Requeue setzen
      String requeueInfo = message.getStringProperty(MessagePropertyConstants.SBUS_REQUEUE_INFO);
      // The origin info is written only on the first requeue. Later requeues keep the first
      // message ID, timestamp and correlation ID.
      if (requeueInfo == null) {
        // Both times are formatted in the JVM's default time zone. The first is the message's
        // JMSTimestamp, the second is the current time.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(message.getJMSTimestamp()));
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date());
        requeueInfo = "origin: timestamp = " + timestamp + "; id = " + message.getJMSMessageID() + "; corId = "
                + message.getJMSCorrelationID() + "; first-requeue = " + now;
        message.setStringProperty(MessagePropertyConstants.SBUS_REQUEUE_INFO, requeueInfo);
      }
      long requeueCount;
      try {
        // On a missing property this throws a RuntimeException, because the null value fails
        // conversion to long. That counts as 0, so the first requeue stores 1.
        requeueCount = message.getLongProperty(MessagePropertyConstants.SBUS_REQUEUE_COUNT);
      } catch (RuntimeException ex) {  // Property noch nicht gesetzt
        requeueCount = 0;
      }
      requeueCount++;
      message.setLongProperty(MessagePropertyConstants.SBUS_REQUEUE_COUNT, requeueCount);
    } catch (JMSException ex) {
      // A failed property write is only logged. The message is still sent below, possibly without
      // the increased count.
      if (log.isDebugEnabled()) {
        log.warn("Can not set message property.", ex);
      } else {
        log.warn("Can not set message property on message: " + ex);
      }
    }
    jmsTemplate.convertAndSendMcf(queueName, message);
  }

}
