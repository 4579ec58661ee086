/*
 * Describes one service by name, schema, context and an optional service implementation. Each
 * constructor validates only its own arguments, and the annotation-based one reads all values from
 * EndpointService. isIdentical compares schema and context by value, where null matches only null,
 * and compares implementations by reference only when both sides have one. serviceName itself is
 * not compared. Because serviceImpl is transient, a deserialized copy has a null implementation.
 */
package net.elrelia.mcf2.model;

import java.io.Serializable;

import net.elrelia.mcf2.service.EndpointService;
import net.elrelia.mcf2.service.Service;

/**
 * Represents the service related meta information of a service.
 */
public class ServiceConfigXml implements ServiceConfig, Serializable {

    private static final long serialVersionUID = -7580594517472777783L;
    private final String serviceName;
    private final String schema;
    private final String context;
    /**
     * Transient: after deserialization this is null, and isIdentical then skips the implementation
     * check for that object.
     */
    private final transient Service serviceImpl;

    /**
     * All three values must be non-null and non-empty; serviceImpl stays null.
     */
    public ServiceConfigXml(String serviceName, String schema, String context) throws IllegalArgumentException {
        if (serviceName == null) {
            throw new IllegalArgumentException("ServiceName in ServiceConfigXml not defined");
        }
        if (serviceName.length() == 0) {
            throw new IllegalArgumentException("ServiceName in ServiceConfigXml is empty");
        }
        if (schema == null) {
            throw new IllegalArgumentException("Schema in ServiceConfigXml not defined");
        }
        if (schema.length() == 0) {
            throw new IllegalArgumentException("Schema in ServiceConfigXml is empty");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context in ServiceConfigXml not defined");
        }
        if (context.length() == 0) {
            throw new IllegalArgumentException("Context in ServiceConfigXml is empty");
        }
        this.serviceName = serviceName;
        this.schema = schema;
        this.context = context;
        this.serviceImpl = null;
    }

    /**
     * Creates a config with the service name only; schema, context and serviceImpl stay null.
     */
    public ServiceConfigXml(String serviceName) throws IllegalArgumentException {
        if (serviceName == null) {
            throw new IllegalArgumentException("ServiceName in ServiceConfigXml not defined");
        }
        if (serviceName.length() == 0) {
            throw new IllegalArgumentException("ServiceName in ServiceConfigXml is empty");
        }
        this.serviceName = serviceName;
        this.schema = null;
        this.context = null;
        this.serviceImpl = null;
    }

    /**
     * Unlike the three-string constructor, schema and context here must be non-null but may be
     * empty. ServiceRegistryEndpoint.setServices uses this form once for each name when an
     * annotation lists several.
     */
    public ServiceConfigXml(String serviceName, String schema, String context, Service serviceImpl)
            throws IllegalArgumentException {
        if (serviceName == null) {
            throw new IllegalArgumentException("ServiceName in ServiceConfigXml not defined");
        }
        if (serviceName.length() == 0) {
            throw new IllegalArgumentException("ServiceName in ServiceConfigXml is empty");
        }
        if (schema == null) {
            throw new IllegalArgumentException("Schema in ServiceConfigXml not defined");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context in ServiceConfigXml not defined");
        }
        if (serviceImpl == null) {
            throw new IllegalArgumentException("Service in ServiceConfigXml not defined");
        }
        this.serviceName = serviceName;
        this.schema = schema;
        this.context = context;
        this.serviceImpl = serviceImpl;
    }

    public ServiceConfigXml(String serviceName, Service serviceImpl) throws IllegalArgumentException {
        if (serviceName == null) {
            throw new IllegalArgumentException("ServiceName in ServiceConfigXml not defined");
        }
        if (serviceName.length() == 0) {
            throw new IllegalArgumentException("ServiceName in ServiceConfigXml is empty");
        }
        if (serviceImpl == null) {
            throw new IllegalArgumentException("Service in ServiceConfigXml not defined");
        }
        this.serviceName = serviceName;
        this.serviceImpl = serviceImpl;
        this.schema = null;
        this.context = null;
    }

    /**
     * Requires exactly one serviceName in the annotation; for example {"a", "b"} is rejected here.
     * Schema and context are copied from the annotation without any emptiness check.
     */
    public ServiceConfigXml(Service serviceImpl) throws IllegalArgumentException {
        if (serviceImpl == null) {
            throw new IllegalArgumentException("Service in ServiceConfigXml not defined");
        }
        // The annotation is read from the runtime class of the given object.
        EndpointService endpointService = serviceImpl.getClass().getAnnotation(EndpointService.class);
        if (endpointService == null) {
            throw new IllegalArgumentException("Service has no EndpointService annotation");
        }

        if (endpointService.serviceName().length == 0) {
            throw new IllegalArgumentException("ServiceName in EndpointService annotation is empty");
        }
        if (endpointService.serviceName().length > 1) {
            throw new IllegalArgumentException("Multiple ServiceNames in EndpointService annotation not allowed");
        }
        this.serviceName = endpointService.serviceName()[0];
        this.schema = endpointService.schema();
        this.context = endpointService.context();
        this.serviceImpl = serviceImpl;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Service getServiceImpl() {
        return serviceImpl;
    }

    public String getSchema() {
        return schema;
    }

    public String getContext() {
        return context;
    }

    public boolean isIdentical(ServiceConfig otherService) throws NullPointerException {
        // check for null input
        if (otherService == null) {
            throw new NullPointerException("ServiceConfig is null.");
        }
        // check type of input
        if (!(otherService instanceof ServiceConfigXml)) {
            // A ServiceConfig of any other implementation is never identical, even if it has the
            // same name.
            return false;
        }

        ServiceConfigXml otherConfig = (ServiceConfigXml) otherService;

        // check schemas
        if (otherConfig.getSchema() == null) {
            if (schema != null) {
                return false;
            }
        } else {
            if (schema == null || !schema.equals(otherConfig.getSchema())) {
                return false;
            }
        }

        // check context (contexts must be equal on both sides)
        if (otherConfig.getContext() == null) {
            if (context != null) {
                return false;
            }
        } else {
            if (context == null || !context.equals(otherConfig.getContext())) {
                return false;
            }
        }

        // serviceImpl must be equal - if object references on both services
        // != null
        if (serviceImpl != null && otherConfig.getServiceImpl() != null && serviceImpl != otherConfig.getServiceImpl()) {
            return false;
        }

        // don't check other fields

        return true;
    }

    @Override
    public String toString() {
        // Null fields are printed as "null".
        return "ServiceConfigXml[" + this.serviceName + ", " + this.schema + ", " + this.context + ", "
                + this.serviceImpl + "]";
    }
}
