/*
 * Runs requests in-process when a service implementation is registered locally, so MessageSender
 * can skip the queue round trip. The constructor collects registries from the given Spring
 * contexts and registers itself with every MessageSender bean it finds there. findService derives
 * a "name,version" key from the request and asks the registries in order. executeService wraps the
 * request into a synthetic TextMessage carrying JMS headers and service properties, invokes the
 * service, and then wraps the response the same way in a second message. Subclasses must supply
 * retrieveServiceInfo for request and response types other than JAXB and XML.
 */
package net.elrelia.mcf2.shortcut;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.exception.internal.ServiceNotFoundException;
import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.model.ServiceConfig;
import net.elrelia.mcf2.model.ServiceInfo;
import net.elrelia.mcf2.model.ServiceRegistryEndpoint;
import net.elrelia.mcf2.model.ServiceRequest;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.model.impl.ServiceRequestJaxb;
import net.elrelia.mcf2.model.impl.ServiceRequestXml;
import net.elrelia.mcf2.model.impl.ServiceResponseJaxb;
import net.elrelia.mcf2.model.impl.ServiceResponseXml;
import net.elrelia.mcf2.model.internal.ServiceObjectEndpointImpl;
import net.elrelia.mcf2.model.internal.ServiceObjectEndpointJaxbImpl;
import net.elrelia.mcf2.model.internal.ServiceObjectEndpointXmlImpl;
import net.elrelia.mcf2.sender.MessageSender;
import net.elrelia.mcf2.sender.MessageType;
import net.elrelia.mcf2.service.Service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jms.support.JmsUtils;

public class ShortcutHandler {
	private static final Log log = LogFactory.getLog(ShortcutHandler.class);
	/**
	 * Kept in discovery order; findService returns the first implementation found across them.
	 */
	private List<ServiceRegistryEndpoint> endpointRegistries = new ArrayList<>();
	/**
	 * Only isLocalService reads this flag; executeService runs regardless of it.
	 */
	private boolean enabled = true;
	/**
	 * Source of the numeric part of synthetic message IDs, for example a draw of 12345 gives
	 * "Shortcut-12345".
	 */
	private Random random;

	public ShortcutHandler(List<ClassPathXmlApplicationContext> ctxs) {
		// A null list is rejected, while an empty list fails later because no registries are
		// found.
		if (ctxs == null) {
			throw new IllegalArgumentException("ShortcutHandler: Null not allowed for List<ClassPathXmlApplicationContext>");
		}
		log.info("ShortcutHandler started with " + ctxs.size() + " contexts");
		random = new Random();
		for (ClassPathXmlApplicationContext ctx : ctxs) {
			log.debug("ShortcutHandler ctx: " + ctx);
			// The flags skip non-singleton beans and allow eager initialization while searching
			// each context.
			Map<String, ServiceRegistryEndpoint> registries = ctx.getBeansOfType(ServiceRegistryEndpoint.class, false, true);
			for (Map.Entry<String, ServiceRegistryEndpoint> entry : registries.entrySet()) {
				log.debug("ShortcutHandler registry: " + entry.getKey() + ": " + entry.getValue());
				endpointRegistries.add(entry.getValue());
			}
			Map<String, MessageSender> senders = ctx.getBeansOfType(MessageSender.class, false, true);
			for (MessageSender oneSender : senders.values()) {
				log.debug("ShortcutHandler injecting me: " + oneSender);
				// Building the handler wires it into senders as a side effect; senders in other
				// contexts are not touched.
				oneSender.setShortcutHandler(this);
			}
		}
		log.info("ShortcutHandler found " + endpointRegistries.size() + " registries");
		// At least one registry across all contexts is required, otherwise construction fails.
		if (endpointRegistries.size() == 0) {
			throw new IllegalArgumentException("ShortcutHandler: No EndpointRegistry found");
		}
	}

	public boolean isLocalService(ServiceRequest<?> serviceRequest) {
		if (!enabled) {
			return false;
		}
		// Lookup is repeated on every call, and executeService repeats it again.
		return findService(serviceRequest) != null;
	}

	/**
	 * JAXB requests take their info from the payload, XML requests copy four fields, and any other
	 * type goes to the subclass hook, which throws by default.
	 */
	protected ServiceInfo createServiceInfo(ServiceRequest<?> serviceRequest) {
		ServiceInfo serviceInfo;
		if (serviceRequest instanceof ServiceRequestJaxb) {
			ServiceRequestJaxb serviceRequestJaxb = (ServiceRequestJaxb) serviceRequest;
			serviceInfo = ServiceInfo.retrieveServiceInfo(serviceRequestJaxb.getPayload());
		} else {
			if (serviceRequest instanceof ServiceRequestXml) {
				serviceInfo = new ServiceInfo();
				ServiceRequestXml serviceRequestXml = (ServiceRequestXml) serviceRequest;
				serviceInfo.setServiceName(serviceRequestXml.getServiceName());
				serviceInfo.setServiceVersion(serviceRequestXml.getServiceVersion());
				serviceInfo.setServiceOriginator(serviceRequestXml.getServiceOriginator());
				serviceInfo.setJavaPackage(serviceRequestXml.getJavaPackage());
			} else {
				serviceInfo = retrieveServiceInfo(serviceRequest);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("ServiceName:    " + serviceInfo.getServiceName());
			log.debug("ServiceVersion: " + serviceInfo.getServiceVersion());
			log.debug("Originator:     " + serviceInfo.getServiceOriginator());
			log.debug("JavaPackage:    " + serviceInfo.getJavaPackage());
		}
		return serviceInfo;
	}

	/**
	 * Same dispatch as for requests, but the XML branch sets no originator, so the response info
	 * keeps its default originator.
	 */
	protected ServiceInfo createServiceInfo(ServiceResponse<?> serviceResponse) {
		ServiceInfo serviceInfo;
		if (serviceResponse instanceof ServiceResponseJaxb) {
			ServiceResponseJaxb serviceResponseJaxb = (ServiceResponseJaxb) serviceResponse;
			serviceInfo = ServiceInfo.retrieveServiceInfo(serviceResponseJaxb.getPayload());
		} else {
			if (serviceResponse instanceof ServiceResponseXml) {
				serviceInfo = new ServiceInfo();
				ServiceResponseXml serviceResponseXml = (ServiceResponseXml) serviceResponse;
				serviceInfo.setServiceName(serviceResponseXml.getServiceName());
				serviceInfo.setServiceVersion(serviceResponseXml.getServiceVersion());
				serviceInfo.setJavaPackage(serviceResponseXml.getJavaPackage());
			} else {
				serviceInfo = retrieveServiceInfo(serviceResponse);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("ServiceName:    " + serviceInfo.getServiceName());
			log.debug("ServiceVersion: " + serviceInfo.getServiceVersion());
			log.debug("Originator:     " + serviceInfo.getServiceOriginator());
			log.debug("JavaPackage:    " + serviceInfo.getJavaPackage());
		}
		return serviceInfo;
	}

	// Servicename,Serviceversion --> ServiceConfig
	public Service findService(ServiceRequest<?> serviceRequest) {
		ServiceInfo serviceInfo = createServiceInfo(serviceRequest);
		// For name "GetCustomer" and version "1.0" the key is "GetCustomer,1.0"; a null field is
		// concatenated as the text "null".
		String serviceName = serviceInfo.getServiceName() + "," + serviceInfo.getServiceVersion();
		for (ServiceRegistryEndpoint registry : endpointRegistries) {
			ServiceConfig serviceConfig = registry.getService(serviceName);
			if (serviceConfig != null) {
				// A config with no implementation is skipped and the search moves on to the next
				// registry.
				if (serviceConfig.getServiceImpl() != null)
					return serviceConfig.getServiceImpl();
			}
		}
		return null;
	}

	/**
	 * Returns an endpoint object built over a new response message rather than the service's own
	 * response object.
	 */
	public ServiceResponse<?> executeService(ServiceRequest<?> serviceRequest) throws ServiceNotFoundException {
		try {
			TextMessage localMessage = new ShortcutMessage();
			localMessage.setJMSMessageID("Shortcut-" + random.nextLong());
			if (serviceRequest instanceof ServiceRequestXml) {
				ServiceRequestXml serviceRequestXml = (ServiceRequestXml) serviceRequest;
				localMessage.setText(serviceRequestXml.getPayload());
			} else {
				// Non-XML requests get placeholder text; a JAXB payload is carried separately in
				// the endpoint object below.
				localMessage.setText("<shortcut/>"); // TODO: Get a Request
			}
			localMessage.setJMSType(MessageType.Request.toString());
			localMessage.setJMSCorrelationID(serviceRequest.getCorrelationID());
			localMessage.setJMSPriority(serviceRequest.getPriority());
			long currentTime = GregorianCalendar.getInstance().getTimeInMillis();
			localMessage.setJMSTimestamp(currentTime);
			long timeToLive = serviceRequest.getTimeToLive();
			long expiration = 0; // Keine Ablaufzeit
			// A TTL of 0 means expiration 0; a TTL of 30000 at time 1000000 gives expiration
			// 1030000.
			if (timeToLive != 0) {
				expiration = currentTime + timeToLive;
			}
			localMessage.setJMSExpiration(expiration);
			ServiceInfo serviceInfoRequest = createServiceInfo(serviceRequest);
			localMessage.setStringProperty(MessagePropertyConstants.SERVICE_NAME, serviceInfoRequest.getServiceName());
			localMessage.setStringProperty(MessagePropertyConstants.SERVICE_VERSION, serviceInfoRequest.getServiceVersion());
			localMessage.setStringProperty(MessagePropertyConstants.SERVICE_ORIGINATOR, serviceInfoRequest.getServiceOriginator());
			localMessage.setStringProperty(MessagePropertyConstants.SERVICE_JAVA_PACKAGE, serviceInfoRequest.getJavaPackage());
			// The event-to property is only set when the request carries one.
			if (serviceRequest.getEventTo() != null) {
				localMessage.setStringProperty(MessagePropertyConstants.SBUS_EVENT_TO, serviceRequest.getEventTo());
			}
			ServiceObjectEndpointImpl<?> serviceObject;
			// JAXB requests also pass their payload object, schema and package; all others wrap
			// just the message.
			if (serviceRequest instanceof ServiceRequestJaxb) {
				ServiceRequestJaxb serviceRequestJaxb = (ServiceRequestJaxb) serviceRequest;
				JAXBElement<?> payload = serviceRequestJaxb.getPayload();
				serviceObject = new ServiceObjectEndpointJaxbImpl(localMessage, payload);
				serviceObject.setSchema(serviceRequestJaxb.getSchema());
				serviceObject.setJavaPackage(serviceRequestJaxb.getJavaPackage());
			} else {
				serviceObject = new ServiceObjectEndpointXmlImpl(localMessage);
			}
			serviceObject.setServiceOriginator(serviceInfoRequest.getServiceOriginator());
			Service service = findService(serviceRequest);
			// Thrown when no registry holds an implementation for the request's name and version.
			if (service == null)
				throw new ServiceNotFoundException("Shortcut: unknown local service: " + serviceInfoRequest.getServiceName() + "," + serviceInfoRequest.getServiceVersion());
			ServiceResponse<?> serviceResponse = service.execute(serviceObject);
			// A fresh message with its own ID; it reuses the request's correlation ID and priority
			// so the reply matches the request.
			localMessage = new ShortcutMessage();
			localMessage.setJMSMessageID("Shortcut-" + random.nextLong());
			if (serviceResponse instanceof ServiceResponseXml) {
				ServiceResponseXml serviceResponseXml = (ServiceResponseXml) serviceResponse;
				localMessage.setText(serviceResponseXml.getPayload());
			} else {
				localMessage.setText("<shortcut/>"); // TODO: Get a response
			}
			localMessage.setJMSType(MessageType.Response.toString());
			localMessage.setJMSCorrelationID(serviceRequest.getCorrelationID());
			localMessage.setJMSPriority(serviceRequest.getPriority());
			currentTime = GregorianCalendar.getInstance().getTimeInMillis();
			localMessage.setJMSTimestamp(currentTime);
			// Expiration here is based on the response's TTL, not the request's.
			timeToLive = serviceResponse.getTimeToLive();
			expiration = 0; // Keine Ablaufzeit
			if (timeToLive != 0) {
				expiration = currentTime + timeToLive;
			}
			localMessage.setJMSExpiration(expiration);
			ServiceInfo serviceInfoResponse = createServiceInfo(serviceResponse);
			localMessage.setStringProperty(MessagePropertyConstants.SERVICE_NAME, serviceInfoResponse.getServiceName());
			localMessage.setStringProperty(MessagePropertyConstants.SERVICE_VERSION, serviceInfoResponse.getServiceVersion());
			localMessage.setStringProperty(MessagePropertyConstants.SERVICE_ORIGINATOR, serviceInfoResponse.getServiceOriginator());
			localMessage.setStringProperty(MessagePropertyConstants.SERVICE_JAVA_PACKAGE, serviceInfoResponse.getJavaPackage());
			if (serviceResponse instanceof ServiceResponseJaxb) {
				ServiceResponseJaxb serviceResponseJaxb = (ServiceResponseJaxb) serviceResponse;
				JAXBElement<?> payload = serviceResponseJaxb.getPayload();
				serviceObject = new ServiceObjectEndpointJaxbImpl(localMessage, payload);
				serviceObject.setSchema(serviceResponseJaxb.getSchema());
				serviceObject.setJavaPackage(serviceResponseJaxb.getJavaPackage());
			} else {
				serviceObject = new ServiceObjectEndpointXmlImpl(localMessage);
			}
			// For XML responses this originator comes from the default ServiceInfo, since none was
			// copied.
			serviceObject.setServiceOriginator(serviceInfoResponse.getServiceOriginator());
			return serviceObject;
		} catch (JMSException ex) {
			// JMS checked exceptions from building the messages become Spring's unchecked JMS
			// exceptions; ServiceNotFoundException passes through unchanged.
			throw JmsUtils.convertJmsAccessException(ex);
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Default hook for unsupported request types; subclasses override it to support further
	 * request classes.
	 */
	protected ServiceInfo retrieveServiceInfo(ServiceRequest<?> serviceRequest) {
		throw new UnsupportedOperationException("Must override retrieveServiceInfo(ServiceRequest).");
	}

	protected ServiceInfo retrieveServiceInfo(ServiceResponse<?> serviceResponse) {
		throw new UnsupportedOperationException("Must override retrieveServiceInfo(ServiceResponse).");
	}
}
