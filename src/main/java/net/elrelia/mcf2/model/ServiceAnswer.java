/*
 * Describes a service answer: a typed payload, correlation IDs, service name and version, plus a
 * schema, Java package, priority and time-to-live that can also be set.
 */
package net.elrelia.mcf2.model;

public interface ServiceAnswer<T> {

    T getPayload();

    String getCorrelationID();

    String getServiceName();

    String getServiceVersion();

    void setSchema(String schema);

    String getSchema();

    void setJavaPackage(String javaPackage);

    String getJavaPackage();

    void setPriority(int priority);

    int getPriority();

    void setTimeToLive(long timeToLive);

    long getTimeToLive();

    /**
     * @return correlationID for tracing correlations
     */
    String getSbusCorrelationID();

}
