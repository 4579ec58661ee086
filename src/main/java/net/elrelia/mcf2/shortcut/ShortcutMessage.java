/*
 * Keeps the JMS headers, a text body and the properties in plain fields and a HashMap, so a
 * message can be built and read entirely in memory. Nothing is made read-only, no value is checked
 * and no method throws JMSException. Every property setter stores the boxed value unchanged, and
 * every typed getter works from that value's string form.
 */
package net.elrelia.mcf2.shortcut;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.TextMessage;

/**
 * In-memory TextMessage in which the ShortcutHandler hands a request to a local service and takes its answer back,
 * without a broker.
 */
public class ShortcutMessage implements TextMessage {

	/**
	 * A plain HashMap: property names come back in no fixed order, and one message should not be
	 * changed from several threads at once.
	 */
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private String text;
	private String messageID;
	private String correlationID;
	private String type;
	private long timestamp;
	private long expiration;
	/**
	 * 4 is the JMS default priority; the delivery mode defaults to non-persistent.
	 */
	private int priority = 4;
	private int deliveryMode = javax.jms.DeliveryMode.NON_PERSISTENT;
	private boolean redelivered;
	private Destination replyTo;
	private Destination destination;

	public String getText() { return text; }
	public void setText(String text) { this.text = text; }

	public String getJMSMessageID() { return messageID; }
	public void setJMSMessageID(String id) { this.messageID = id; }
	public long getJMSTimestamp() { return timestamp; }
	public void setJMSTimestamp(long timestamp) { this.timestamp = timestamp; }
	/**
	 * Both byte conversions use the platform default charset.
	 */
	public byte[] getJMSCorrelationIDAsBytes() { return correlationID == null ? null : correlationID.getBytes(); }
	public void setJMSCorrelationIDAsBytes(byte[] correlationID) { this.correlationID = new String(correlationID); }
	public String getJMSCorrelationID() { return correlationID; }
	public void setJMSCorrelationID(String correlationID) { this.correlationID = correlationID; }
	public Destination getJMSReplyTo() { return replyTo; }
	public void setJMSReplyTo(Destination replyTo) { this.replyTo = replyTo; }
	public Destination getJMSDestination() { return destination; }
	public void setJMSDestination(Destination destination) { this.destination = destination; }
	public int getJMSDeliveryMode() { return deliveryMode; }
	public void setJMSDeliveryMode(int deliveryMode) { this.deliveryMode = deliveryMode; }
	public boolean getJMSRedelivered() { return redelivered; }
	public void setJMSRedelivered(boolean redelivered) { this.redelivered = redelivered; }
	public String getJMSType() { return type; }
	public void setJMSType(String type) { this.type = type; }
	public long getJMSExpiration() { return expiration; }
	public void setJMSExpiration(long expiration) { this.expiration = expiration; }
	public int getJMSPriority() { return priority; }
	public void setJMSPriority(int priority) { this.priority = priority; }

	public void clearProperties() { properties.clear(); }
	public boolean propertyExists(String name) { return properties.containsKey(name); }
	/**
	 * The enumeration runs over the live key set, so changing properties while enumerating can
	 * throw ConcurrentModificationException.
	 */
	public Enumeration<String> getPropertyNames() { return Collections.enumeration(properties.keySet()); }
	public Object getObjectProperty(String name) { return properties.get(name); }
	public void setObjectProperty(String name, Object value) { properties.put(name, value); }

	// typed access converts the stored value as the JMS rules for properties do: from its text
	public String getStringProperty(String name) {
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}
	/**
	 * A missing property reads as false here, while the numeric getters below throw on it; a
	 * stored int 5 reads back through getLongProperty as 5L, but a stored 2.5 read through
	 * getIntProperty throws NumberFormatException.
	 */
	public boolean getBooleanProperty(String name) { return Boolean.valueOf(getStringProperty(name)); }
	public byte getByteProperty(String name) { return Byte.valueOf(getStringProperty(name)); }
	public short getShortProperty(String name) { return Short.valueOf(getStringProperty(name)); }
	public int getIntProperty(String name) { return Integer.valueOf(getStringProperty(name)); }
	public long getLongProperty(String name) { return Long.valueOf(getStringProperty(name)); }
	public float getFloatProperty(String name) { return Float.valueOf(getStringProperty(name)); }
	public double getDoubleProperty(String name) { return Double.valueOf(getStringProperty(name)); }

	/**
	 * getObjectProperty later returns the boxed type that was stored, e.g. Integer after
	 * setIntProperty.
	 */
	public void setStringProperty(String name, String value) { properties.put(name, value); }
	public void setBooleanProperty(String name, boolean value) { properties.put(name, value); }
	public void setByteProperty(String name, byte value) { properties.put(name, value); }
	public void setShortProperty(String name, short value) { properties.put(name, value); }
	public void setIntProperty(String name, int value) { properties.put(name, value); }
	public void setLongProperty(String name, long value) { properties.put(name, value); }
	public void setFloatProperty(String name, float value) { properties.put(name, value); }
	public void setDoubleProperty(String name, double value) { properties.put(name, value); }

	public void acknowledge() {
		// nothing to acknowledge: the message never passed a broker
	}
	/**
	 * Only the body is cleared; properties and headers stay.
	 */
	public void clearBody() { text = null; }
}
