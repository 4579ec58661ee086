/*
 * Base for service responses that carries the service name and version plus optional routing
 * metadata: schema, Java package, time-to-live, priority and an eventTo target. Setters check
 * their ranges. The two-argument constructor rejects a null name or version, while the no-arg
 * constructor leaves both null. Getters that would need an underlying JMS message (incoming
 * message, correlation ID, SBUS correlation ID) throw UnsupportedOperationException in this class,
 * because no message is held here.
 */
package net.elrelia.mcf2.model.internal;

import javax.jms.Message;

import net.elrelia.mcf2.model.ServiceResponse;

public abstract class ServiceResponseBase<T> implements ServiceResponse<T> {

    private String serviceName;
    private String serviceVersion;
    private String schema;
    private String javaPackage;
    /**
     * Zero by default, and setTimeToLive rejects negatives, so this field never goes below zero.
     */
    private long timeToLive = 0L;
    /**
     * Defaults to 4, and setPriority keeps it within 0 to 9.
     */
    private int priority = 4;
    private String eventTo;

    /**
     * no-arg constructor for subclasses
     */
    public ServiceResponseBase() {
    }

    /**
     * Both values are checked before either is stored, so a failed call leaves the object
     * unchanged.
     */
    public ServiceResponseBase(String serviceName, String serviceVersion) {
        if (serviceName == null) {
            throw new IllegalArgumentException("ServiceName is null.");
        } else if (serviceVersion == null) {
            throw new IllegalArgumentException("ServiceVersion is null.");
        }

        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
    }

    /*
     * (non-Javadoc)
     * @see net.elrelia.mcf2.model.ServiceResponse#getServiceName()
     */
    public String getServiceName() {
        return serviceName;
    }

    /*
     * (non-Javadoc)
     * @see net.elrelia.mcf2.model.ServiceResponse#getServiceVersion()
     */
    public String getServiceVersion() {
        return serviceVersion;
    }

    /* (non-Javadoc)
     * @see net.elrelia.mcf2.model.ServiceResponse#getSchema()
     */
    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    /* (non-Javadoc)
     * @see net.elrelia.mcf2.model.ServiceResponse#getJavaPackage()
     */
    public String getJavaPackage() {
        return javaPackage;
    }

    public void setJavaPackage(String javaPackage) {
        this.javaPackage = javaPackage;
    }

    /* (non-Javadoc)
     * @see net.elrelia.mcf2.model.ServiceResponse#getPriority()
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        // Both bounds are inclusive: 0 and 9 are accepted, while -1 or 10 throw and leave the
        // previous priority in place.
        if (priority >= 0 && priority <= 9) {
            this.priority = priority;
        } else {
            throw new IllegalArgumentException("priority out of range: 0 <= priority <= 9");
        }
    }

    /* (non-Javadoc)
     * @see net.elrelia.mcf2.model.ServiceResponse#getTimeToLive()
     */
    public long getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(long timeToLive) {
        if (timeToLive < 0) {
            throw new IllegalArgumentException("timeToLive must be 0 or greater.");
        }

        this.timeToLive = timeToLive;
    }

    /* (non-Javadoc)
     * @see net.elrelia.mcf2.model.ServiceResponse#getIncomingMessage()
     */
    public Message getIncomingMessage() throws UnsupportedOperationException {
        // Responses built on this base hold no incoming message, so this getter throws rather than
        // returning null; the correlation ID getters below do the same.
        throw new UnsupportedOperationException("No message available.");
    }

    /* (non-Javadoc)
     * @see net.elrelia.mcf2.model.ServiceResponse#getCorrelationID()
     */
    public String getCorrelationID() {
        throw new UnsupportedOperationException("No message available.");
    }

    /* (non-Javadoc)
     * @see net.elrelia.mcf2.model.ServiceResponse#getEventTo()
     */
    public String getEventTo() {
        return eventTo;
    }

    public void setEventTo(String eventTo) {
        // eventTo starts out null, but once set through this setter it cannot be reset to null.
        if (eventTo == null) {
            throw new IllegalArgumentException("null not allowed for eventTo.");
        }

        this.eventTo = eventTo;
    }

    /* (non-Javadoc)
     * @see net.elrelia.mcf2.model.ServiceResponse#getSbusCorrelationID()
     */
    @Override
    public String getSbusCorrelationID() {
        throw new UnsupportedOperationException("No message available.");
    }

}
