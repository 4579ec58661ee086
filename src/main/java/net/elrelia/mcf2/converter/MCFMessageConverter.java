/*
 * Converts between JMS text messages and the framework's service objects for Spring's JMS support.
 * Incoming text is matched by its service name and version against a registry that the init
 * callback fills from the injected sender and endpoint registries, with an optional fallback
 * registry, and it becomes a JAXB-backed or raw-XML endpoint object. Outgoing requests, responses
 * and events get JMS headers and service properties from a ServiceInfo. Their payload is
 * serialized by the XmlProcessor or taken as raw XML. Other service types go through protected
 * hooks that throw unless a subclass overrides them.
 */
package net.elrelia.mcf2.converter;

import java.util.Collection;

import javax.annotation.PostConstruct;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.exception.base.MCFErrorCode;
import net.elrelia.mcf2.exception.internal.MCFMessageConversionException;
import net.elrelia.mcf2.exception.internal.ResponseMessageConversionException;
import net.elrelia.mcf2.exception.internal.ServiceNotFoundException;
import net.elrelia.mcf2.exception.internal.XMLException;
import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.model.ServiceAnswer;
import net.elrelia.mcf2.model.ServiceConfig;
import net.elrelia.mcf2.model.ServiceConfigXml;
import net.elrelia.mcf2.model.ServiceEvent;
import net.elrelia.mcf2.model.ServiceInfo;
import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceRegistryEndpoint;
import net.elrelia.mcf2.model.ServiceRegistrySender;
import net.elrelia.mcf2.model.ServiceRequest;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.model.impl.ServiceEventJaxb;
import net.elrelia.mcf2.model.impl.ServiceEventXml;
import net.elrelia.mcf2.model.impl.ServiceRequestJaxb;
import net.elrelia.mcf2.model.impl.ServiceRequestXml;
import net.elrelia.mcf2.model.impl.ServiceResponseJaxb;
import net.elrelia.mcf2.model.impl.ServiceResponseXml;
import net.elrelia.mcf2.model.internal.FallbackRegistry;
import net.elrelia.mcf2.model.internal.InitCallback;
import net.elrelia.mcf2.model.internal.ServiceObjectEndpointImpl;
import net.elrelia.mcf2.model.internal.ServiceObjectEndpointJaxbImpl;
import net.elrelia.mcf2.model.internal.ServiceObjectEndpointXmlImpl;
import net.elrelia.mcf2.model.internal.ServiceRegistry;
import net.elrelia.mcf2.sender.MessageType;
import net.elrelia.mcf2.util.FatalResponseFactory;
import net.elrelia.mcf2.util.McfUtils;
import net.elrelia.mcf2.xml.DefaultXmlProcessor;
import net.elrelia.mcf2.xml.XmlProcessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.util.StringUtils;

/**
 * Every protected hook here throws UnsupportedOperationException, so a subclass must override the
 * hooks its services reach; the XML and JAXB paths need none.
 */
public class MCFMessageConverter implements MessageConverter {

    private static final Log log = LogFactory.getLog(MCFMessageConverter.class);
    /**
     * Filled by initDone from the injected registries and consulted first by fromMessage.
     */
    private ServiceRegistry registry = new MCFMessageConverterServiceRegistry();


    private ServiceRegistrySender registrySender;
    private ServiceRegistryEndpoint registryEndpoint;

    /**
     * Used for JAXB services in both directions; initDone refuses configs with a schema or context
     * when this is null.
     */
    @Autowired
    private XmlProcessor xmlProcessor;

    /**
     * Separate processor for fatal responses, which fromMessage always reads with the fixed schema
     * and Java package from FatalResponseFactory.
     */
    @Autowired
    @Qualifier("mcf2:default")
    private DefaultXmlProcessor fatalResponseXmlProcessor;

    /**
     * Optional second lookup, tried only when the main registry has no config for a message's
     * service.
     */
    @Autowired(required = false)
    private FallbackRegistry fallbackRegistry;

    /**
     * Set by setSoapFlag; when true, init skips its check that a registry was injected.
     */
    private boolean soapFlag = false;

    /**
     * Handed to each injected registry, so its initDone may run once per registry. An earlier run
     * sees only the registries injected so far, and an empty registry at that point already
     * throws.
     */
    private InitCallback initCallback = new InitCallback() {

        public void initDone() {
            if(registrySender != null) {
                // When both registries are injected, the sender's list is passed first and the
                // endpoint's second.
                registry.setServiceConfigs(registrySender.getServiceList());
            }
            if(registryEndpoint != null) {
                registry.setServiceConfigs(registryEndpoint.getServiceList());
            }
            Collection<ServiceConfig> serviceConfigs = registry.getServiceList();
            if(serviceConfigs.isEmpty()) {
                log.error("No ServiceConfig found in any ServiceRegistry.");
                throw new IllegalStateException("No ServiceConfig found in any ServiceRegistry.");
            }

            // Without an XmlProcessor, any XML config naming a schema or a context would later
            // need deserialization, so startup fails; configs with neither are read as raw XML and
            // are allowed.
            if(xmlProcessor == null) {
                for(ServiceConfig serviceConfig : serviceConfigs) {
                    if(serviceConfig instanceof ServiceConfigXml) {
                        ServiceConfigXml serviceConfigXml = (ServiceConfigXml) serviceConfig;
                        if(serviceConfigXml.getSchema() != null ||
                                serviceConfigXml.getContext() != null) {
                            log.error("Found XML-based services, but no XmlProcessor available.");
                            throw new IllegalStateException("Found XML-based services, but no XmlProcessor available.");
                        }
                    }
                }
            }
            McfUtils.showRegistry(registry);
        }

    };

    /**
     * Turns a received TextMessage into an endpoint object. Fatal responses are recognized by
     * their service name, and other messages are resolved through the registries by
     * "name,version". JMS, XML and lookup failures are rewrapped as MCFMessageConversionException
     * with a matching error code.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public ServiceResponse<?> fromMessage(Message message) throws MCFMessageConversionException {

        if (!(message instanceof TextMessage)) {
            log.debug("message is no TextMessage");
            throw new MCFMessageConversionException(MCFErrorCode.WRONG_MESSAGE_TYPE, null);
        }

        TextMessage textMessage = (TextMessage) message;
        try {
            // A fatal response bypasses the registries and uses its own processor and constants,
            // so it is read even when no such service is registered.
            if (FatalResponseFactory.FATAL_SERVICE_RESPONSE_NAME.equals(message.getStringProperty(MessagePropertyConstants.SERVICE_NAME))) {
                JAXBElement<?> payload = fatalResponseXmlProcessor.deserialize(textMessage.getText(), FatalResponseFactory.FATAL_SERVICE_RESPONSE_SCHEMA, FatalResponseFactory.FATAL_SERVICE_RESPONSE_JAVA_PACKAGE);
                ServiceObjectEndpointImpl<JAXBElement<?>> serviceObject = new ServiceObjectEndpointJaxbImpl(textMessage, payload);
                serviceObject.setSchema(FatalResponseFactory.FATAL_SERVICE_RESPONSE_SCHEMA);
                serviceObject.setJavaPackage(FatalResponseFactory.FATAL_SERVICE_RESPONSE_JAVA_PACKAGE);
                // Here any reply destination is copied, whatever the JMS type; for registered XML
                // services it is copied only for requests.
                if (textMessage.getJMSReplyTo() != null) {
                    serviceObject.setReplyTo(textMessage.getJMSReplyTo().toString());
                }
                // Integer.valueOf also throws NumberFormatException for a missing property, so an
                // absent count is skipped as well.
                try {
                    // a non-numeric delivery count is ignored
                    serviceObject.setDeliveryCount(Integer.valueOf(textMessage.getStringProperty(MessagePropertyConstants.JMSX_DELIVERY_COUNT)));
                } catch (NumberFormatException ex) { }
                serviceObject.setServiceOriginator(textMessage.getStringProperty(MessagePropertyConstants.SERVICE_ORIGINATOR));
                return serviceObject;
            } else {
                // The lookup key joins name and version with a comma: name "Orders" and version
                // "2" give "Orders,2"; a missing property contributes the text "null".
                final String qualifiedName = message.getStringProperty(MessagePropertyConstants.SERVICE_NAME) + "," +
                        message.getStringProperty(MessagePropertyConstants.SERVICE_VERSION);
                ServiceConfig serviceConfig = registry.getService(qualifiedName);
                if(serviceConfig == null) {
                    if(fallbackRegistry != null) {
                        serviceConfig = fallbackRegistry.getService(qualifiedName);
                    }
                    // Reached when both the main registry and, if present, the fallback registry
                    // miss; the exception is caught below and rewrapped with SERVICE_NOT_FOUND.
                    if(serviceConfig == null) {
                        log.warn("ServiceNotFound: " + qualifiedName);
                        McfUtils.showRegistry(registry);
                        throw new ServiceNotFoundException(qualifiedName);
                    }
                }
                if(serviceConfig instanceof ServiceConfigXml) {
                    ServiceConfigXml serviceConfigXml = (ServiceConfigXml) serviceConfig;
                    ServiceObjectEndpointImpl<?> serviceObject;
                    // JAXB deserialization needs both a context and a schema with text; a config
                    // with a schema but a blank context falls through to the raw XML endpoint.
                    if(StringUtils.hasText(serviceConfigXml.getContext()) && StringUtils.hasText(serviceConfigXml.getSchema())) {
                        JAXBElement<?> payload = xmlProcessor.deserialize(textMessage.getText(), serviceConfigXml.getSchema(), serviceConfigXml.getContext());
                        serviceObject = new ServiceObjectEndpointJaxbImpl(textMessage, payload);
                        serviceObject.setSchema(serviceConfigXml.getSchema());
                        serviceObject.setJavaPackage(serviceConfigXml.getContext());
                    } else { // raw xml
                        serviceObject = new ServiceObjectEndpointXmlImpl(textMessage);
                    }
                    // The reply destination is kept only for messages typed Request, so messages
                    // of any other type that carry JMSReplyTo do not get one.
                    if (textMessage.getJMSType() != null &&
                            textMessage.getJMSType().equals(MessageType.Request.toString()) &&
                            textMessage.getJMSReplyTo() != null) {
                        serviceObject.setReplyTo(textMessage.getJMSReplyTo().toString());
                    }
                    try {
                        // a non-numeric delivery count is ignored
                        serviceObject.setDeliveryCount(Integer.valueOf(textMessage.getStringProperty(MessagePropertyConstants.JMSX_DELIVERY_COUNT)));
                    } catch (NumberFormatException ex) { }
                    serviceObject.setServiceOriginator(textMessage.getStringProperty(MessagePropertyConstants.SERVICE_ORIGINATOR));
                    return serviceObject;
                } else {
                    // Non-XML configs go to the subclass hook; its base version throws
                    // UnsupportedOperationException, which none of the catch blocks below handle.
                    return createServiceObjectEndpoint(serviceConfig, textMessage);
                }
            }
        } catch (JMSException ex) {
            if (log.isDebugEnabled()) {
                log.debug("JMSException: " + ex);
            }
            throw new MCFMessageConversionException(MCFErrorCode.JMS_ERROR, ex);
        } catch (XMLException ex) {
            if (log.isDebugEnabled()) {
                log.debug("XMLException: " + ex);
            }
            // The XMLException's own error code is passed on rather than a fixed one.
            throw new MCFMessageConversionException(ex.getMCFErrorCode(), ex);
        } catch (ServiceNotFoundException ex) {
            if (log.isDebugEnabled()) {
                log.debug("ServiceNotFoundException: " + ex);
            }
            throw new MCFMessageConversionException(MCFErrorCode.SERVICE_NOT_FOUND, ex);
        }
    }

    /**
     * Builds endpoint objects for services whose config is not a ServiceConfigXml; subclasses
     * supporting such services must override it.
     */
    protected ServiceObjectEndpoint<?> createServiceObjectEndpoint(ServiceConfig serviceConfig, TextMessage textMessage) {
        throw new UnsupportedOperationException("Must override createServiceObjectEndpoint.");
    }

    /**
     * Branch order matters: a Message passes through untouched, and a ServiceObjectEndpoint is
     * rejected before the ServiceAnswer and ServiceRequest tests, so it is refused even if it also
     * matches one of them.
     */
    @Override
    public Message toMessage(Object object, Session session) throws JMSException, MCFMessageConversionException {
        if (object instanceof Message) {
            return (Message) object;
        } else if (object instanceof ServiceObjectEndpoint<?>) {
            throw new IllegalArgumentException("Service returned illegal object type: ServiceObjectEndpoint, only allowed type is ServiceResponse.");
        } else if (object instanceof ServiceAnswer<?>) {
            return toMessageServiceResponse((ServiceAnswer<?>) object, session);
        } else if (object instanceof ServiceRequest<?>) {
            return toMessageServiceRequest((ServiceRequest<?>) object, session);
        } else {
            throw new IllegalArgumentException("Can only convert objects of type Message, ServiceRequest or ServiceAnswer (ServiceResponse, ServiceEvent).");
        }
    }

    /**
     * Builds a Request-typed TextMessage. Service info comes from the JAXB payload, from the
     * raw-XML request's own fields, or from the subclass hook. The text is serialized JAXB, the
     * raw payload or the hook's output.
     */
    private Message toMessageServiceRequest(ServiceRequest<?> serviceRequest, Session session) throws JMSException, MCFMessageConversionException {
        ServiceInfo serviceInfo;
        if (serviceRequest instanceof ServiceRequestJaxb) {
            ServiceRequestJaxb serviceRequestJaxb = (ServiceRequestJaxb) serviceRequest;
            serviceInfo = ServiceInfo.retrieveServiceInfo(serviceRequestJaxb.getPayload());
        } else if (serviceRequest instanceof ServiceRequestXml) {
            serviceInfo = new ServiceInfo();
            ServiceRequestXml serviceRequestXml = (ServiceRequestXml) serviceRequest;
            serviceInfo.setServiceName(serviceRequestXml.getServiceName());
            serviceInfo.setServiceVersion(serviceRequestXml.getServiceVersion());
            serviceInfo.setServiceOriginator(serviceRequestXml.getServiceOriginator());
            serviceInfo.setJavaPackage(serviceRequestXml.getJavaPackage());
        } else {
            serviceInfo = retrieveServiceInfo(serviceRequest);
        }
        if (log.isDebugEnabled()) {
            log.debug("ServiceName:    " + serviceInfo.getServiceName());
            log.debug("ServiceVersion: " + serviceInfo.getServiceVersion());
            log.debug("Originator:     " + serviceInfo.getServiceOriginator());
            log.debug("JavaPackage:    " + serviceInfo.getJavaPackage());
        }
        // creating the JMS TextMessage
        TextMessage message = session.createTextMessage();
        message.setJMSType(MessageType.Request.toString());
        message.setJMSCorrelationID(serviceRequest.getCorrelationID());
        message.setJMSPriority(serviceRequest.getPriority());
        // A reply destination is sent both as a string property and as a JMS queue created from
        // the same name through the session.
        final String replyTo = serviceRequest.getReplyTo();
        if (replyTo != null) {
            message.setStringProperty(MessagePropertyConstants.SBUS_JMS_REPLY_TO, replyTo);
            message.setJMSReplyTo(session.createQueue(replyTo));
        }
        message.setLongProperty(MessagePropertyConstants.SBUS_TIMETOLIVE, serviceRequest.getTimeToLive());
        message.setStringProperty(MessagePropertyConstants.SERVICE_NAME, serviceInfo.getServiceName());
        // Name and version go into SERVICE_NAME and SERVICE_VERSION and into their _ORIG
        // counterparts, with the same values.
        message.setStringProperty(MessagePropertyConstants.SERVICE_NAME_ORIG, serviceInfo.getServiceName());
        message.setStringProperty(MessagePropertyConstants.SERVICE_VERSION_ORIG, serviceInfo.getServiceVersion());
        message.setStringProperty(MessagePropertyConstants.SERVICE_VERSION, serviceInfo.getServiceVersion());
        message.setStringProperty(MessagePropertyConstants.SERVICE_ORIGINATOR, serviceInfo.getServiceOriginator());
        message.setStringProperty(MessagePropertyConstants.SERVICE_JAVA_PACKAGE, serviceInfo.getJavaPackage());
        if (serviceRequest.getEventTo() != null) {
            message.setStringProperty(MessagePropertyConstants.SBUS_EVENT_TO, serviceRequest.getEventTo());
        }
        String outXML;
        if (serviceRequest instanceof ServiceRequestJaxb) {
            ServiceRequestJaxb serviceRequestJaxb = (ServiceRequestJaxb) serviceRequest;
            // serialize the JAXBObject
            try {
                outXML = xmlProcessor.serialize(serviceRequestJaxb.getPayload(), serviceRequestJaxb.getSchema(), serviceRequestJaxb.getJavaPackage());
            } catch (XMLException ex) {
                // Retries without a schema only to log the XML; whether or not the retry works,
                // the original exception is thrown with the schema and package attached.
                try {
                    outXML = xmlProcessor.serialize(serviceRequestJaxb.getPayload(), null, serviceRequestJaxb.getJavaPackage());
                    log.warn("toMessageServiceRequest failed: xml = " + outXML);
                } catch (XMLException xmlEx) {
                    log.warn("toMessageServiceRequest failed: can not generate xml-output for log");
                }
                throw new MCFMessageConversionException(ex.getMCFErrorCode(), ex, ""+ ex.getCause(), serviceRequestJaxb.getSchema(), serviceRequestJaxb.getJavaPackage());
            }
        } else if (serviceRequest instanceof ServiceRequestXml) {
            outXML = ((ServiceRequestXml) serviceRequest).getPayload();
        } else {
            outXML = createOutXML(serviceRequest);
        }
        message.setText(outXML);
        return message;
    }

    /**
     * Serializes requests that are neither ServiceRequestJaxb nor ServiceRequestXml; it is reached
     * only after retrieveServiceInfo(ServiceRequest) has supplied their service info.
     */
    protected String createOutXML(ServiceRequest<?> serviceRequest) throws MCFMessageConversionException {
        throw new UnsupportedOperationException("Must override createOutXML(ServiceRequest).");
    }

    /**
     * Serializes every answer other than ServiceResponseJaxb and ServiceResponseXml, events
     * included.
     */
    protected String createOutXML(ServiceAnswer<?> serviceAnswer) throws MCFMessageConversionException {
        throw new UnsupportedOperationException("Must override createOutXML(ServiceAnswer).");
    }

    /**
     * Builds the message for responses and events. Unlike requests, it sets no originator, no
     * reply destination and no _ORIG properties. Only events get a JMS type, a correlation ID and
     * an event target.
     */
    @SuppressWarnings("rawtypes")
    private Message toMessageServiceResponse(ServiceAnswer<?> answer, Session session) throws JMSException, MCFMessageConversionException {
        ServiceInfo serviceInfo;
        if (answer instanceof ServiceResponseJaxb || answer instanceof ServiceEventJaxb) {
            // JAXB events are recognized here, but the serialization below handles only
            // ServiceResponseJaxb, so their text comes from createOutXML.
            serviceInfo = ServiceInfo.retrieveServiceInfo((JAXBElement) answer.getPayload());
        } else if (answer instanceof ServiceResponseXml || answer instanceof ServiceEventXml) {
            serviceInfo = new ServiceInfo();
            serviceInfo.setServiceName(answer.getServiceName());
            serviceInfo.setServiceVersion(answer.getServiceVersion());
            serviceInfo.setJavaPackage(answer.getJavaPackage());
        } else {
            // The static type is ServiceAnswer, so this picks the
            // retrieveServiceInfo(ServiceAnswer) overload even for an event.
            serviceInfo = retrieveServiceInfo(answer);
        }
        if (log.isDebugEnabled()) {
            log.debug("ServiceName:    " + serviceInfo.getServiceName());
            log.debug("ServiceVersion: " + serviceInfo.getServiceVersion());
            log.debug("Originator:     " + serviceInfo.getServiceOriginator());
            log.debug("JavaPackage:    " + serviceInfo.getJavaPackage());
        }
        // creating the JMS TextMessage
        TextMessage message = session.createTextMessage();

        if (answer instanceof ServiceEvent) {
            message.setJMSType(MessageType.Event.toString());
            @SuppressWarnings("unchecked")
            ServiceEvent<?> event = ((ServiceEvent) answer);
            message.setJMSCorrelationID(event.getCorrelationID());
            if (event.getEventTo() != null) {
                message.setStringProperty(MessagePropertyConstants.SBUS_EVENT_TO, event.getEventTo());
            }
        }
        message.setJMSPriority(answer.getPriority());
        message.setStringProperty(MessagePropertyConstants.SERVICE_NAME, serviceInfo.getServiceName());
        message.setStringProperty(MessagePropertyConstants.SERVICE_VERSION, serviceInfo.getServiceVersion());
        message.setStringProperty(MessagePropertyConstants.SERVICE_JAVA_PACKAGE, serviceInfo.getJavaPackage());
        message.setLongProperty(MessagePropertyConstants.SBUS_TIMETOLIVE, answer.getTimeToLive());
        String outXML;
        // serialization of the payload
        if (answer instanceof ServiceResponseJaxb) {
            try {
                outXML = xmlProcessor.serialize(((ServiceResponseJaxb) answer).getPayload(), answer.getSchema(), answer.getJavaPackage());
            } catch (XMLException ex) {
                // The failing answer is attached to the exception, along with the processor's
                // error code and the cause as text.
                throw new ResponseMessageConversionException(answer, ex.getMCFErrorCode(), ex, ""+ ex.getCause());
            }
        } else if (answer instanceof ServiceResponseXml) {
            outXML = ((ServiceResponseXml) answer).getPayload();
        } else {
            outXML = createOutXML(answer);
        }
        message.setText(outXML);
        return message;

    }

    /**
     * Runs after Spring has called the injection setters. With a SoapFlag bean present the
     * registry requirement is skipped; otherwise at least one registry must have been injected.
     */
    @PostConstruct
    public void init() {
        if(soapFlag) {
            return;
        }
        if(registrySender == null && registryEndpoint == null) {
            log.error("Neither ServiceRegistrySender nor ServiceRegistryEndpoint defined.");
            throw new IllegalStateException("Neither ServiceRegistrySender nor ServiceRegistryEndpoint defined.");
        }
    }

    /**
     * Spring calls this only when a ServiceRegistryEndpoint bean exists. If setInitCallback
     * returns false, initDone runs at once; otherwise running it is left to the registry that now
     * holds the callback.
     */
    @Autowired(required = false)
    public void setServiceRegistryEndpoint(ServiceRegistryEndpoint registryEndpoint) {
        this.registryEndpoint = registryEndpoint;
        if(!registryEndpoint.setInitCallback(initCallback)) {
            initCallback.initDone();
        }
    }
    /**
     * Same pattern for the sender registry; whichever setter runs, its call to initDone reads only
     * the registries set by then.
     */
    @Autowired(required = false)
    public void setServiceRegistrySender(ServiceRegistrySender registrySender) {
        this.registrySender = registrySender;
        if(!registrySender.setInitCallback(initCallback)) {
            initCallback.initDone();
        }
    }


    /**
     * Only the presence of a SoapFlag bean matters; the injected instance itself is not kept.
     */
    @Autowired(required = false)
    public void setSoapFlag(SoapFlag soapFlag) {
        this.soapFlag = true;
    }

    /**
     * Marker type: defining a bean of it switches off the registry check in init.
     */
    public static class SoapFlag {

    }

    /**
     * Registry used for incoming lookups, logging under its own class name.
     */
    protected class MCFMessageConverterServiceRegistry extends ServiceRegistry {
        private static final long serialVersionUID = -7768635868677505421L;

        private final Log log = LogFactory.getLog(MCFMessageConverterServiceRegistry.class);

        @Override
        protected Log getLogger() {
            return log;
        }

        @Override
        protected void logServiceRegistration(String serviceName) {
            // registrations are not logged here
        }

    }

    /**
     * Supplies service info for requests that are neither ServiceRequestJaxb nor
     * ServiceRequestXml.
     */
    protected ServiceInfo retrieveServiceInfo(ServiceRequest<?> serviceRequest) {
        throw new UnsupportedOperationException("Must override retrieveServiceInfo(ServiceRequest).");
    }

    /**
     * Supplies service info for answers outside the JAXB and raw-XML response and event types;
     * events also land here because the call site is typed ServiceAnswer.
     */
    protected ServiceInfo retrieveServiceInfo(ServiceAnswer<?> serviceAnswer) {
        throw new UnsupportedOperationException("Must override retrieveServiceInfo(ServiceAnswer).");
    }

    protected ServiceInfo retrieveServiceInfo(ServiceEvent<?> serviceEvent) {
        throw new UnsupportedOperationException("Must override retrieveServiceInfo(ServiceEvent).");
    }
}
