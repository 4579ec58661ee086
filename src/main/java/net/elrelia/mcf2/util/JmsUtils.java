/*
 * Static helpers for JMS messages. The two calcTimeToLiveWithAddition overloads turn an absolute
 * JMSExpiration into a relative time-to-live, and the Message overload delegates to the long one.
 * preparePropertyWrite rewrites a message's properties in place so they can be set again, while
 * keeping its header fields. The remaining two methods read an id and a destination name. The
 * class holds no state beyond its logger and the TTL floor.
 */
package net.elrelia.mcf2.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Topic;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public abstract class JmsUtils {

	/**
	 * Lowest time-to-live in milliseconds returned for a message that has an expiration, even one
	 * already past.
	 */
	public static final long EXPIRATION_MINIMUM = 100;
	
	private static final Log log = LogFactory.getLog(JmsUtils.class);
    
    /**
     * Returns the time to live timeout of a producer message.
     */
    public static long calcTimeToLiveWithAddition(Message originalMessage) {
    	// A null message and a failed header read both yield 0, the same as a message without
    	// expiration.
    	if ( originalMessage == null )
    		return 0;
        long expiration = 0;
        try {
            expiration = originalMessage.getJMSExpiration();
            return JmsUtils.calcTimeToLiveWithAddition(expiration);
        } catch (JMSException e) {
            log.debug("getJMSExpiration failed: " + e);
            return 0;
        }
    }

    public static long calcTimeToLiveWithAddition(long expiration) {
        // 0 means no expiration and is returned unchanged. Otherwise the remaining time is
        // computed: an expiration 5000 ms ahead gives 5000, and one 30 ms ahead or already passed
        // gives 100, so an expired message never turns into an unlimited TTL of 0.
        if (expiration != 0) {
            expiration -= System.currentTimeMillis();

            if (expiration <= EXPIRATION_MINIMUM) {    // TTL of 0 means infinite in jms
                expiration = EXPIRATION_MINIMUM;
            }

            return expiration;
        }

        return 0;
    }
    
    /**
     * Prepare property writes: 
     * - read and save property values from original message 	
     * - clear property values and remove property names
     * - copy property values back to message without protected property names
     */
    public static void preparePropertyWrite(Message message) {
    	
        // save/restore jms header fields
        boolean headerFieldsSaved = false;
        Destination jmsDestination = null;
        int jmsDeliveryMode = 0;
        long jmsExpiration = 0;
        int jmsPriority = 0;
        String jmsMessageID = null;
        long jmsTimestamp = 0;
        String jmsCorrelationID = null;
        Destination jmsReplyTo = null;
        String jmsType = null;
        boolean jmsRedelivered = false;
        try {
            // save
            jmsDestination = message.getJMSDestination();
            jmsDeliveryMode = message.getJMSDeliveryMode();
            jmsExpiration = message.getJMSExpiration();
            jmsPriority = message.getJMSPriority();
            jmsMessageID = message.getJMSMessageID();
            jmsTimestamp = message.getJMSTimestamp();
            jmsCorrelationID = message.getJMSCorrelationID();
            jmsReplyTo = message.getJMSReplyTo();
            jmsType = message.getJMSType();
            jmsRedelivered = message.getJMSRedelivered();
            // Set only when all ten header reads succeed; the restore step below depends on it.
            headerFieldsSaved = true; 
        } catch (JMSException e1) {
            log.error("save JMS header fields failed", e1);
        }
        
    	// prepare property writes 
        HashMap<String, Object> propertyMap = new HashMap<String, Object>();
    	try {
    		Enumeration<String> propertyNames = message.getPropertyNames();
    		if (propertyNames != null) {
    			while ( propertyNames.hasMoreElements() ) {
    				String propertyName = propertyNames.nextElement();
    				// getObjectProperty keeps each value's Java type, so the write-back sets the
    				// same types again.
    				Object propertyValue = message.getObjectProperty(propertyName);
    				propertyMap.put(propertyName, propertyValue);
    			}
    		}
    		// Clearing the properties puts them in a writable state. If listing, reading or
    		// clearing throws, the method returns right away and skips both the write-back and the
    		// header restore.
    		message.clearProperties();
    		
    	} catch (JMSException e) {
    		log.error("preparePropertyWrite failed", e);
    		return;
    	}
    	
        // copy property values back to message, skipping JMSX* properties
    	Set<String> set = propertyMap.keySet();
    	if (set != null) {
    		for (String key : set) {
                // Names starting with JMSX are not written back, so after this call the message no
                // longer carries them.
                if (key.startsWith("JMSX")) {
                    continue;
                }
    			// try to copy
    			try {
    				// Each property is copied on its own, so one rejected name is logged and the
    				// rest are still written; the stack trace is logged only when debug is on.
    				message.setObjectProperty(key, propertyMap.get(key));
    				
    			} catch (JMSException e) {
    				if (log.isDebugEnabled()) {
    					log.warn("preparePropertyWrite: Can not write/copy: " + key, e);
    				} else {
    					log.warn("preparePropertyWrite: Can not write/copy: " + key + ": " + e);				
    				}
    			}
    		}
    	}
    	
        // restore JMS header fields if they were cleared
        try {
            // Headers are put back only when they were saved and the message ID, destination or
            // type now reads null, and then all ten are set together.
            if (headerFieldsSaved && (message.getJMSMessageID() == null || message.getJMSDestination() == null || message.getJMSType() == null)) {
                message.setJMSDestination(jmsDestination);
                message.setJMSDeliveryMode(jmsDeliveryMode);
                message.setJMSExpiration(jmsExpiration);
                message.setJMSPriority(jmsPriority);
                message.setJMSMessageID(jmsMessageID);
                message.setJMSTimestamp(jmsTimestamp);
                message.setJMSCorrelationID(jmsCorrelationID);
                message.setJMSReplyTo(jmsReplyTo);
                message.setJMSType(jmsType);
                message.setJMSRedelivered(jmsRedelivered);
            }
        } catch (JMSException e1) {
            log.error("restore JMS header fields failed", e1);
        }
    }

    /**
     * Returns message id from an incomming message - either JMSCorrelationID or JMSMessageID if the 1st is not available.
     */
    public static String getMessageId(Message message) throws JMSException {
        // A correlation ID that is null, empty or only whitespace falls back to the message ID.
        String id = message.getJMSCorrelationID();
        if (StringUtils.hasText(id)) {
            return id;
        } else {
            return message.getJMSMessageID();
        }
    }
    
    /**
     * Returns destination name on either javax.jms.Queue and javax.jms.Topic
     */
    public static String getDestinationName(Destination destination) throws JMSException {
        if (destination == null)
            return null;
        if (destination instanceof Queue)
            return ((Queue) destination).getQueueName();
        if (destination instanceof Topic)
            return ((Topic) destination).getTopicName();
        // Destinations that are neither a Queue nor a Topic are named by their toString.
        return destination.toString();
    }
}
