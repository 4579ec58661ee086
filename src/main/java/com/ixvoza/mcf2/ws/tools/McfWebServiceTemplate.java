package com.ixvoza.mcf2.ws.tools;

import com.ixvoza.mcf2.ws.model.impl.ServiceRequestSoap;
import com.ixvoza.mcf2.ws.model.internal.ServiceObjectEndpointSoapImpl;
import com.ixvoza.mcf2.ws.utils.ESBExceptionUtils;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;
import de.vodafone.esb.schema.common.basetypes_esb_001.ObjectFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.elrelia.mcf2.model.ServiceResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceEditor;
import org.springframework.oxm.Unmarshaller;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.oxm.jaxb.JaxbUtils;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.client.WebServiceClientException;
import org.springframework.ws.client.WebServiceTransformerException;
import org.springframework.ws.client.WebServiceTransportException;
import org.springframework.ws.client.core.SourceExtractor;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.client.core.WebServiceMessageExtractor;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapHeader;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.support.MarshallingUtils;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.jms.JmsSenderConnection;
import org.springframework.ws.transport.jms.McfJmsSenderConnection;

/**
 * <p>Enhancement of a {@link WebServiceTemplate Spring-WS WebServiceTemplate}
 * to support NW-specific needs.
 * </p>
 * <p/>
 * Support for sending 'appMonDetails' information to the SBUS.
 *
 */
public class McfWebServiceTemplate extends WebServiceTemplate {
    private static final Log log = LogFactory.getLog(McfWebServiceTemplate.class);
    
    /**
     * JAXBElement factory for basetypes_esb_001<br>
     */
    private ObjectFactory basetypesObjectFactory;

    /**
     * Built once per template and reused for every appMonDetails header; JAXBContext can be shared
     * across threads.
     */
    private JAXBContext basetypesCtx;

    /**
     * Thread-local storage for {@link ServiceRequestSoap}.<br>
     * Can be retrieved via {@link #getServiceRequestSoap()}.<br>
     */
    private static ThreadLocal<ServiceRequestSoap<?>> serviceRequestStorage =	
    	new ThreadLocal<ServiceRequestSoap<?>>();
    
    /**
     * Defaults to true, so synchronous requests keep the sender's delivery mode unless this is
     * turned off.
     */
    private boolean syncMsgPersistent = true;
    
    
    /**
     * Creates a new template using the default strategies.
     */
    public McfWebServiceTemplate() {
        super();
        this.initDefaultStrategies();

        // basetypes JAXB helper
        try {
            basetypesObjectFactory = new ObjectFactory();
            // A failure here makes construction fail outright instead of failing later on the
            // first header.
            basetypesCtx = JAXBContext.newInstance(ESBExceptionUtils.PACKAGE);
        } catch (JAXBException ex) {
            throw new RuntimeException("pre-instantiation of basetypes_esb_001 JAXBContext failed", ex);
        }
    }

    
    /**
     * Creates a new <code>WebServiceTemplate</code> using the given message factory.
     * Note that the message factory is <b>not</b> initialized by this constructor.
     * <p/>
     * Consider the usage of {@link #McfWebServiceTemplate()}.
     * 
     * @see #setMessageFactory(WebServiceMessageFactory)
     */
    public McfWebServiceTemplate(WebServiceMessageFactory messageFactory) {
        super();
        setMessageFactory(messageFactory);
        initDefaultStrategies();

        // basetypes JAXB helper
        try {
            basetypesObjectFactory = new ObjectFactory();
            basetypesCtx = JAXBContext.newInstance(ESBExceptionUtils.PACKAGE);
        } catch (JAXBException ex) {
            throw new RuntimeException("Preinstatiation of basetypes_esb_001 JAXBContext failed", ex);
        }
    }

    
    
    /**
     * Send and receive webservice message.<br>
     * @param serviceRequest high level information on service request
     * @param timeoutInMillis timeout, if no response received until then, fail
     * @param outQueueName request/service queue
     * @param inQueueName     reply queue
     */
    @SuppressWarnings("unchecked")
	public <TREQ, TRES>ServiceResponse<TRES>
    	sendAndReceive(ServiceRequestSoap<TREQ> serviceRequest, long timeoutInMillis,
                       String outQueueName, String inQueueName) throws WebServiceClientException {
        // The cast is unchecked. The result is null on timeout or when no reply was read.
        return (ServiceResponse<TRES>) this.doSendAndReceive(serviceRequest, timeoutInMillis, outQueueName, inQueueName, false);
    }
    
    
    /**
     * Send one-way message to Service Bus.<br>
     * @param serviceRequest high level information on service request
     * @param outQueueName request/service queue
     */
    public <TREQ> void
    	sendOneway(ServiceRequestSoap<TREQ> serviceRequest, String outQueueName) throws WebServiceClientException {
    	// Timeout 0 and a null reply queue are passed because no reply is awaited. A replyTo set
    	// on the request is still put into the URI.
    	this.doSendAndReceive(serviceRequest, 0, outQueueName, null, true);
    }
    
    
    /**
     * Performs the sending (and oneway receiving).<br>
     * @param serviceRequest high level information on service request
     * @param timeoutInMillis timeout, if no response received until then, fail (ignored in oneway)
     * @param outQueueName request/service queue
     * @param inQueueName     reply queue (ignored in oneway)
     * @param oneway true=oneway communication (no response)
     */
    @SuppressWarnings({"serial", "unchecked"})
    private <TREQ>Object
    	doSendAndReceive(final ServiceRequestSoap<TREQ> serviceRequest, long timeoutInMillis,
                     String outQueueName, String inQueueName, final boolean oneway) throws WebServiceClientException {

        final String soapAction = serviceRequest.getOperationName();
        if (!StringUtils.hasText(soapAction)) {
            // WebServiceClientException is abstract, so an anonymous subclass is thrown.
            throw new WebServiceClientException("operation name is not correctly set (null or empty)") {
                private static final long serialVersionUID = 5145671477298307577L;
            };
        }

        String replyTo = serviceRequest.getReplyTo();
        if (!StringUtils.hasText(replyTo)) {
            replyTo = inQueueName;
        }
        String uri;
        
        long timeToLive = serviceRequest.getTimeToLive();
        
        // replyToName is added only when a reply queue is known. The request's own replyTo takes
        // precedence over inQueueName. For oneway calls inQueueName is null, so only a replyTo set
        // on the request adds it. Example: out queue Q1, timeout 5000, priority 4 and TTL 0 give
        // jms:Q1 with parameters messageType=TEXT_MESSAGE, timeout=5000, priority=4 and
        // timeToLive=0.
        if(replyTo == null) {
        	uri = "jms:"+outQueueName+"?messageType=TEXT_MESSAGE&amp;timeout="+timeoutInMillis+"&amp;priority=" + serviceRequest.getPriority()
        	+"&amp;timeToLive="+timeToLive;
        } else {
	        uri = "jms:"+outQueueName+"?messageType=TEXT_MESSAGE&amp;replyToName="+replyTo
	        	+"&amp;timeout="+timeoutInMillis+"&amp;priority=" + serviceRequest.getPriority()
	        	+"&amp;timeToLive="+timeToLive;
        }
        
        //If set to false, synchronous requests with a time to live are sent non-persistent.
        if(syncMsgPersistent == false) {
        	// Delivery is made non-persistent only when all three hold: syncMsgPersistent is
        	// false, timeToLive is non-zero, and the call is not oneway. In every other case the
        	// delivery mode is left to the sender's default.
        	if(timeToLive != 0 && !oneway) {
        		uri += "&amp;deliveryMode=NON_PERSISTENT";
        	}
        }
        
        // OneWayMessageSender.supports only accepts a URI whose oneway parameter equals exactly 1.
        // Without this flag the oneway sender is not chosen for the request.
        if (oneway) {
        	// mark as oneway request
        	uri += "&amp;oneway=1";
        }
        
        log.debug("sendAndReceive: uri = " + uri);

        // The request is stored for the current thread before sending, so code that runs on this
        // thread during the send can read it through getServiceRequestSoap(). It is not cleared
        // afterwards, so the thread keeps the last request until the next call replaces it.
        serviceRequestStorage.set(serviceRequest);

        Object answer;
        // A String payload is treated as raw XML and copied into the body by a Transformer. Any
        // other payload is marshalled with JAXB, using the request's Java package.
        if (serviceRequest.getPayload() instanceof String) {
        	String payloadString = (String) serviceRequest.getPayload();
        	
            Source source = new StreamSource(new StringReader(payloadString));
            StringWriter writer = new StringWriter();
            Result result = new StreamResult(writer);

            Object responseObject = sendSourceAndReceiveToResultMCF(
                uri,
                source,
                new WebServiceMessageCallback() {
                    public void doWithMessage(WebServiceMessage message) {
                        // add appMonDetails header; if available
                        if (serviceRequest.getAppMonDetails() != null) {
                            AppMonDetailsType appMon = serviceRequest.getAppMonDetails();
                            addAppMonDetailsHeader(message, appMon);
                        }
                        // set soap action
                        ((SoapMessage) message).setSoapAction(soapAction);
                    }
                },
                result);
            // A ServiceResponse arrives only when a reply was received. It is rebuilt using the
            // XML text the extractor wrote into writer. Oneway calls, timeouts, and a JMSException
            // from the endpoint all yield null.
            if (responseObject instanceof ServiceResponse) {
                try {
                    ServiceResponse<Object> serviceResponse = (ServiceResponse<Object>) responseObject;
                    answer = new ServiceObjectEndpointSoapImpl((TextMessage)serviceResponse.getIncomingMessage(),
                    	writer.getBuffer().toString());
                } catch (JMSException ex) {
                    // thrown by ServiceObjectEndpointSoapImpl
                    answer = null;
                }
            } else {
                answer = null;
            }

        } else {
            String javaPackage = serviceRequest.getJavaPackage();
            // A new marshaller is built for every call, because context path and schema vary per
            // request. afterPropertiesSet is required to create the JAXB context, and any failure
            // there aborts the call before sending.
            Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
            marshaller.setContextPath(javaPackage);
            String schemaName = serviceRequest.getSchema();
            // The schema is optional. When given, its name is resolved as a Spring resource
            // location, and the marshaller uses it for validation.
            if(StringUtils.hasText(schemaName)) {
            	ResourceEditor resourceEditor = new ResourceEditor();
            	resourceEditor.setAsText(schemaName);
            	marshaller.setSchema((Resource)resourceEditor.getValue());
            }
            
            try {
                marshaller.afterPropertiesSet();
            } catch (Exception ex) {
            	log.warn("failed to create Jaxb2Marshaller: "+ex, ex);
                throw new WebServiceClientException("failed to create Jaxb2Marshaller", ex) {
                    private static final long serialVersionUID = 7118746573583850704L;
                };
            }
            
            answer = marshalSendAndReceive(uri,
                    serviceRequest.getPayload(),
                    new WebServiceMessageCallback() {
                        public void doWithMessage(WebServiceMessage message) throws IOException, TransformerException {
                            // add appMonDetails header; if available
                            if (serviceRequest.getAppMonDetails() != null) {
                                AppMonDetailsType appMon = serviceRequest.getAppMonDetails();
                                addAppMonDetailsHeader(message, appMon);
                            }
                            // set soap action
                            ((SoapMessage) message).setSoapAction(soapAction);
                        }
                    },
                    marshaller, marshaller);

        }

        return answer;
    }
    
    /**
     * Creates a new Marshaller on each call because JAXB marshallers are not thread-safe, while
     * the shared context is. The element is written directly into the SOAP header.
     */
    protected void addAppMonDetailsHeader(WebServiceMessage message, AppMonDetailsType appMonDetails) {
        SoapMessage soapMessage = (SoapMessage) message;
        SoapHeader header = soapMessage.getSoapHeader();
        try {
            JAXBElement<AppMonDetailsType> appMonDetailsElement = basetypesObjectFactory.createAppMonDetails(appMonDetails);

            Marshaller marshaller = basetypesCtx.createMarshaller();
            try {
                // remove all namespace prefixes; avoids ns3:QS_xx etc
                marshaller.setProperty(
                    "com.sun.xml.bind.namespacePrefixMapper",
                    new NamespacePrefixMapperImpl());
            } catch (PropertyException ex) {
                // prefix solution does not work with this JAXB marshaller
                // ignore
            }
            // If the prefix mapper property was rejected, the JAXB implementation's default
            // prefixes are used.
            marshaller.marshal(appMonDetailsElement, header.getResult());

            // The element is marshalled a second time only to produce debug output. The header
            // itself is unaffected.
            if (log.isDebugEnabled()) {
                StringWriter writer = new StringWriter();
                marshaller.marshal(appMonDetailsElement, writer);
                log.debug(writer.toString());
            }
        } catch (JAXBException ex) {
            // Converts the checked JAXBException into Spring's unchecked XmlMappingException.
            throw JaxbUtils.convertJaxbException(ex);
        }
    }
    
    
    protected Object marshalSendAndReceive(String uri ,
                                           final Object requestPayload,
                                           final WebServiceMessageCallback requestCallback,
                                           final org.springframework.oxm.Marshaller marshaller,
                                           final Unmarshaller unmarshaller) {
        return sendAndReceive(uri,
            new WebServiceMessageCallback() {
                // The body is marshalled first, then the caller's callback runs, so headers and
                // the SOAP action are set on a message that already has its payload. With a null
                // payload neither step runs, so no header or action is added.
                public void doWithMessage(WebServiceMessage request) throws IOException, TransformerException {
                    if (requestPayload != null) {
                        if (marshaller == null) {
                            throw new IllegalStateException("No marshaller registered. " +
                                "Check configuration of WebServiceTemplate.");
                        }
                        long processTimeStart = System.currentTimeMillis();
                        MarshallingUtils.marshal(marshaller, requestPayload, request);
                        log.debug("#Timer# marshalling done in " + (System.currentTimeMillis() - processTimeStart) + " ms.");
                        if (requestCallback != null) {
                            requestCallback.doWithMessage(request);
                        }
                    }
                }
            },
            new WebServiceMessageExtractor() {
                public Object extractData(WebServiceMessage response) throws IOException {
                    if (unmarshaller == null) {
                        throw new IllegalStateException("No unmarshaller registered. " +
                            "Check configuration of WebServiceTemplate.");
                    }
                    long processTimeStart = System.currentTimeMillis();
                    Object result = MarshallingUtils.unmarshal(unmarshaller, response);
                    log.debug("#Timer# unmarshalling done in " + (System.currentTimeMillis() - processTimeStart) + " ms.");
                    return result;
                }
            });
    }
        
    /**
     * Performs the actual sending and receiving, using the given URI, connection, and message callbacks.
     *
     * @param messageContext   a message context wrapping the outgoing request message, and possibly the response message
     * @param connection       the connection to use to perform the actual sending
     * @param requestCallback  the callback to use to populate the outgoing message
     * @param responseExtractor the extractor to use to read from the incoming message
     * @return a {@link ServiceResponse} wrapping the JMS response message;
     *         <code>null</code> for oneway requests or if there was no response
     * @throws java.io.IOException in case of I/O errors
     */
    @Override
    protected Object doSendAndReceive(MessageContext messageContext,
                                    WebServiceConnection connection,
                                    WebServiceMessageCallback requestCallback,
                                    WebServiceMessageExtractor responseExtractor) throws IOException {

    	// super runs the exchange first; its extractor result is then wrapped together with the
    	// JMS reply. The transport type is checked only after the message has already been sent,
    	// so an unsupported connection fails after delivery.
    	Object response = super.doSendAndReceive(messageContext, connection, requestCallback, responseExtractor);
        log.debug("doSendAndReceive: response = "+response);

        // only JMS and oneway connections are supported
        if (!(connection instanceof JmsSenderConnection 
             || connection instanceof McfJmsSenderConnection 
             || connection instanceof OneWayMessageSender.OneWayWebServiceConnection))
            throw new WebServiceTransportException("Unknown transport type: " + connection);

        try {
            Message message = null;
            if (connection instanceof JmsSenderConnection) {
            	JmsSenderConnection jmsSenderConnection = (JmsSenderConnection) connection;
            	message = jmsSenderConnection.getResponseMessage();
            } else if (connection instanceof McfJmsSenderConnection) {
            	McfJmsSenderConnection jmsSenderConnection = (McfJmsSenderConnection) connection;
            	message = jmsSenderConnection.getResponseMessage();
            } else if (connection instanceof OneWayMessageSender.OneWayWebServiceConnection) {
            	// oneway - no response expected
                log.info("doSendAndReceive: oneway - no response expected");
            	// The oneway check comes before the null-message check, so a oneway call returns
            	// null without logging a timeout.
            	return null;
            }

            // A null response message means no reply arrived within the timeout given in the URI;
            // the caller receives null, not an exception.
            if (message == null) {
                // response is null if timed out
                log.info("doSendAndReceive: got NO response: TIMEOUT");
            	return null;
            }
            if (!(message instanceof TextMessage)) {
            	throw new WebServiceTransformerException("Illegal response message type: response is not a TextMessage");
            }
            return new ServiceObjectEndpointSoapImpl((TextMessage)message, response);
        }
        catch (JMSException ex) {
            // JMSException is not an IOException. It is wrapped here, with its cause kept, to fit
            // the declared signature.
            IOException ioEx = new IOException("JMS problem");
            ioEx.initCause(ex);
            throw ioEx;
        }
        
    }
       
    /**
     * Sends the given source as payload, receives the response, and returns the response as result.
     * <p/>
     * If any {@link TransformerConfigurationException} or {@link TransformerException} occurs,
     * they are converted to a {@link WebServiceTransformerException}.
     *
     * @param uri    the URI to send to. Does not have to be absolute.
     * @param requestPayload the source to send the payload from
     * @param responseResult the result to write the response to
     * @param requestCallback the request callback
     * @return <code>true</code> if the response was written to the result;
     *         the {@link ServiceResponse} if one with a Boolean payload was received;
     *         <code>false</code> otherwise
     * @see Transformer#transform(javax.xml.transform.Source, javax.xml.transform.Result)
     */
    @SuppressWarnings("unchecked")
    public Object sendSourceAndReceiveToResultMCF(String uri, final Source requestPayload,
                                                  WebServiceMessageCallback requestCallback, final Result responseResult) {
        // Return value: a Boolean result becomes true or false. A ServiceResponse is passed
        // through only if its payload is a Boolean. Anything else, including null, becomes FALSE.
        final Transformer transformer;
        try {
            transformer = createTransformer();
        }
        catch (TransformerConfigurationException ex) {
            throw new WebServiceTransformerException("Could not create transformer", ex);
        }
        final Object result = doSendAndReceive(uri, transformer, requestPayload, requestCallback,
            new SourceExtractor() {
                public Object extractData(Source source) throws IOException, TransformerException {
                    transformer.transform(source, responseResult);
                    return Boolean.TRUE;
                }
            });

        if (result instanceof Boolean) {
            Boolean retVal = (Boolean) result;
            return (retVal != null && retVal);
        } else if (result instanceof ServiceResponse) {
            ServiceResponse<Object> serviceResponse = (ServiceResponse<Object>) result;
            if (serviceResponse.getPayload() instanceof Boolean) {
                return result;
            }
        }
        return Boolean.FALSE;
    }       

    private Object doSendAndReceive(String uri, final Transformer transformer,
                                    final Source requestPayload,
                                    final WebServiceMessageCallback requestCallback,
                                    final SourceExtractor responseExtractor) {
        Assert.notNull(responseExtractor, "responseExtractor must not be null");
        return sendAndReceive(uri,
            new WebServiceMessageCallback() {
                // The payload is written into the body before the caller's callback, so the
                // callback sees the complete message.
                public void doWithMessage(WebServiceMessage message) throws IOException, TransformerException {
                    transformer.transform(requestPayload, message.getPayloadResult());
                    if (requestCallback != null) {
                        requestCallback.doWithMessage(message);
                    }
                }
            },
            new SourceExtractorMessageExtractor(responseExtractor));
    }

    /**
     * Adapts a SourceExtractor to the message-level extractor API by handing it the payload
     * source.
     */
    private static class SourceExtractorMessageExtractor implements WebServiceMessageExtractor {

        private final SourceExtractor sourceExtractor;

        private SourceExtractorMessageExtractor(SourceExtractor sourceExtractor) {
            this.sourceExtractor = sourceExtractor;
        }

        public Object extractData(WebServiceMessage message) throws IOException, TransformerException {
            return sourceExtractor.extractData(message.getPayloadSource());
        }
    }
    
    
    /**
     * Retrieve ServiceRequestSoap instance which is currently associated with this thread.
     * @return ServiceRequestSoap instance or null
     */
    public static ServiceRequestSoap<?>
    	getServiceRequestSoap() {
    	// Returns null when no request has been sent on this thread yet.
    	return serviceRequestStorage.get();
    }
    
    /**
     * Determine whether synchronous messages with a time to live are sent persistent.
     * @param syncMsgPersistent if set to false, such messages are sent with deliveryMode NON_PERSISTENT
     */
    public void setSyncMsgPersistent(boolean syncMsgPersistent) {
    	this.syncMsgPersistent = syncMsgPersistent;
    }

}
