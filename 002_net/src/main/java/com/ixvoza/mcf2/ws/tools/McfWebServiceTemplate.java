package com.ixvoza.mcf2.ws.tools;

import com.ixvoza.mcf2.ws.model.impl.ServiceRequestSoap;
import com.ixvoza.mcf2.ws.model.internal.ServiceObjectEndpointSoapImpl;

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

public class McfWebServiceTemplate extends WebServiceTemplate {

    private static final Log log = LogFactory.getLog(McfWebServiceTemplate.class);


    private ObjectFactory basetypesObjectFactory;

    private JAXBContext basetypesCtx;

    /**
     * Holds the ServiceRequest which was sent most recently by the current thread.
     */
    private static ThreadLocal<ServiceRequestSoap<?>> serviceRequestStorage = new ThreadLocal<ServiceRequestSoap<?>>();


    public McfWebServiceTemplate() {
        super();

        initDefaultStrategies();

            try {
                basetypesObjectFactory = new ObjectFactory();
                basetypesCtx = JAXBContext
                        .newInstance("de.vodafone.esb.schema.common.basetypes_esb_001");

            } catch (JAXBException e) {
                throw new RuntimeException(
                        "pre-instantiation of basetypes_esb_001 JAXBContext failed", e);
            }

    }


    public McfWebServiceTemplate(WebServiceMessageFactory messageFactory) {
        super();
        setMessageFactory(messageFactory);

        initDefaultStrategies();


            try {
                basetypesObjectFactory = new ObjectFactory();
                basetypesCtx = JAXBContext
                        .newInstance("de.vodafone.esb.schema.common.basetypes_esb_001");
            } catch (JAXBException e) {
                throw new RuntimeException(
                        "Preinstatiation of basetypes_esb_001 JAXBContext failed", e);
            }

    }


    /**
     * Sends a JMS 2-way request using Spring's Template WebService approach.
     *
     * @param <TREQ>
     *            type of the request payload object
     * @param <TRES>
     *            type of the response payload object
     * @param serviceRequest
     *            contains the actual payload, its binding type and further settings
     * @param timeoutInMillis
     *            request timeout in milliseconds
     * @param outQueueName
     *            name of the queue to send to
     * @param inQueueName
     *            name of the queue to listen to
     * @return service specific response payload object
     * @throws WebServiceClientException
     */
    @SuppressWarnings("unchecked")
    public <TREQ, TRES> ServiceResponse<TRES> sendAndReceive(ServiceRequestSoap<TREQ> serviceRequest,
                                                             long timeoutInMillis, final String outQueueName, final String inQueueName)
                                                                                                      throws WebServiceClientException {
        Object answer = doSendAndReceive(serviceRequest, timeoutInMillis, outQueueName, inQueueName,
                false);
        ServiceResponse<TRES> response = (ServiceResponse<TRES>) answer;

        return response;
    }

    /**
     * Sends a JMS 1-way request using Spring's Template WebService approach.
     *
     * @param <TREQ>
     *            type of the request payload object
     * @param serviceRequest
     *            contains the actual payload, its binding type and further settings
     * @param outQueueName
     *            name of the queue to send to
     * @throws WebServiceClientException
     */
    public <TREQ> void sendOneway(ServiceRequestSoap<TREQ> serviceRequest, final String outQueueName)
                                                                                                      throws WebServiceClientException {
        doSendAndReceive(serviceRequest, 0, outQueueName, null, true);
    }

    private <TREQ> Object doSendAndReceive(final ServiceRequestSoap<TREQ> serviceRequest,
                                           long timeoutInMillis, final String outQueueName, final String inQueueName,
                                           boolean oneway) throws WebServiceClientException {

        // --- check that user has defined soapAction
        final String soapAction = serviceRequest.getOperationName();
        if (!StringUtils.hasText(soapAction)) {
            throw new WebServiceClientException(
                    "operation name is not correctly set (null or empty)") {
                private static final long serialVersionUID = 5145671477298307577L;
            };
        }

        // create URI for JMS transport client
        String replyTo = serviceRequest.getReplyTo();
        if (!StringUtils.hasText(replyTo)) {
            replyTo = inQueueName;
        }
        String uri;
        if (replyTo == null) {
            uri = "jms:" + outQueueName + "?messageType=TEXT_MESSAGE&amp;timeout=" + timeoutInMillis
                    + "&amp;" + "priority=" + serviceRequest.getPriority() + "&amp;"
                    + "timeToLive=" + serviceRequest.getTimeToLive();
        } else {
            uri = "jms:" + outQueueName + "?messageType=TEXT_MESSAGE&amp;replyToName=" + replyTo
                    + "&amp;timeout=" + timeoutInMillis + "&amp;" + "priority="
                    + serviceRequest.getPriority() + "&amp;" + "timeToLive="
                    + serviceRequest.getTimeToLive();
        }
        if (oneway) {
            uri = uri + "&amp;oneway=1";
        }

        log.debug("sendAndReceive: uri = " + uri);


        serviceRequestStorage.set(serviceRequest);

        Object answer;
        if (serviceRequest.getPayload() instanceof String) {
            String payloadString = (String) serviceRequest.getPayload();
            StreamSource source = new StreamSource(new StringReader(payloadString));
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            // --- call super class's sendSourceAndReceiveToResult method (re-implemented)
            Object responseObject = sendSourceAndReceiveToResultMCF(uri, source,
                                                                    new WebServiceMessageCallback() {
                                                                        public void doWithMessage(WebServiceMessage message) {
                                                                            if (serviceRequest.getAppMonDetails() != null) {
                                                                                AppMonDetailsType appMon = serviceRequest.getAppMonDetails();
                                                                                addAppMonDetailsHeader(message, appMon);
                                                                            }
                                                                            ((SoapMessage) message)
                                                                                    .setSoapAction(soapAction);
                                                                        }
                                                                    }, result);

            if (responseObject instanceof ServiceResponse) {
                try {

                    // cast answer object to inner type
                    @SuppressWarnings("unchecked")
                    ServiceResponse<Object> serviceResponse = (ServiceResponse<Object>) responseObject;

                    answer = new ServiceObjectEndpointSoapImpl(
                                                               (TextMessage) serviceResponse
                                                                       .getIncomingMessage(), writer
                                                                       .getBuffer().toString());

                } catch (JMSException e) {
                    answer = null;

                }
            } else {
                // invalid response object --> ignore
                answer = null;
            }
        } else {
            String javaPackage = serviceRequest.getJavaPackage();
            Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
            marshaller.setContextPath(javaPackage);

            String schemaName = serviceRequest.getSchema();
            if (StringUtils.hasText(schemaName)) {
                ResourceEditor resourceEditor = new ResourceEditor();
                resourceEditor.setAsText(schemaName);
                marshaller.setSchema((Resource) resourceEditor.getValue());
            }
            try {
                marshaller.afterPropertiesSet();
            } catch (Exception e) {
                log.warn("failed to create Jaxb2Marshaller: " + e, e);
                throw new WebServiceClientException("failed to create Jaxb2Marshaller", e) {
                    private static final long serialVersionUID = 7118746573583850704L;
                };
            }
            answer = marshalSendAndReceive(uri, serviceRequest.getPayload(),
                                           new WebServiceMessageCallback() {
                                               @Override
                                               public void doWithMessage(WebServiceMessage message)
                                                                       throws IOException,
                                                                       TransformerException {
                                                   if (serviceRequest.getAppMonDetails() != null) {
                                                       AppMonDetailsType appMon = serviceRequest
                                                               .getAppMonDetails();
                                                       addAppMonDetailsHeader(message, appMon);
                                                   }
                                                   ((SoapMessage) message).setSoapAction(soapAction);
                                               }
                                           }, marshaller, marshaller);
        }
        return answer;
    }

    protected void addAppMonDetailsHeader(WebServiceMessage message,
                                          AppMonDetailsType appMonDetails) {
        SoapMessage soapMessage = (SoapMessage) message;
        SoapHeader header = soapMessage.getSoapHeader();
        try {
            JAXBElement<AppMonDetailsType> appMonDetailsElement = basetypesObjectFactory
                    .createAppMonDetails(appMonDetails);
            Marshaller marshaller = basetypesCtx.createMarshaller();
            try {
                marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper",
                                       new NamespacePrefixMapperImpl());
            } catch (PropertyException ex) {
                // ignore if prefix mapper couldn't be set
            }
            marshaller.marshal(appMonDetailsElement, header.getResult());

            if (log.isDebugEnabled()) {
                StringWriter writer = new StringWriter();
                marshaller.marshal(appMonDetailsElement, writer);
                log.debug(writer.toString());
            }
        } catch (JAXBException ex) {
            throw JaxbUtils.convertJaxbException(ex);
        }
    }

    protected Object marshalSendAndReceive(String uri, final Object requestPayload,
                                           final WebServiceMessageCallback requestCallback,
                                           final org.springframework.oxm.Marshaller marshaller,
                                           final Unmarshaller unmarshaller) {
        try {
            return sendAndReceive(uri, new WebServiceMessageCallback() {
                public void doWithMessage(WebServiceMessage request) throws IOException,
                        TransformerException {
                    if (requestPayload != null) {
                        if (marshaller == null) {
                            throw new IllegalStateException(
                                    "No marshaller registered. Check configuration of WebServiceTemplate.");
                        }
                        long processTimeStart = System.currentTimeMillis();
                        MarshallingUtils.marshal(marshaller, requestPayload, request);
                        log.debug("#Timer# marshalling done in "
                                + (System.currentTimeMillis() - processTimeStart) + " ms.");
                        if (requestCallback != null) {
                            requestCallback.doWithMessage(request);
                        }
                    }
                }
            }, new WebServiceMessageExtractor() {
                public Object extractData(WebServiceMessage response) throws IOException {
                    if (unmarshaller == null) {
                        throw new IllegalStateException(
                                "No unmarshaller registered. Check configuration of WebServiceTemplate.");
                    }
                    long processTimeStart = System.currentTimeMillis();
                    Object result = MarshallingUtils.unmarshal(unmarshaller, response);
                    log.debug("#Timer# unmarshalling done in "
                            + (System.currentTimeMillis() - processTimeStart) + " ms.");
                    return result;
                }
            });

        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    @Override
    protected Object doSendAndReceive(MessageContext messageContext,
                                      WebServiceConnection connection,
                                      WebServiceMessageCallback requestCallback,
                                      WebServiceMessageExtractor responseExtractor)
                                                                                   throws IOException {
        Object response = super.doSendAndReceive(messageContext, connection, requestCallback,
                                                 responseExtractor);

        log.debug("doSendAndReceive: response = " + response);

        if (!(connection instanceof JmsSenderConnection)
                && !(connection instanceof McfJmsSenderConnection)
                && !(connection instanceof OneWayMessageSender.OneWayWebServiceConnection)) {
            // This transport is not supported -> Exception
            throw new WebServiceTransportException("Unknown transport type: " + connection);
        }

        try {

            Message message = null;

            // if 1-way, that's no problem only log info ...
            if (connection instanceof JmsSenderConnection) {
                JmsSenderConnection jmsSenderConnection = (JmsSenderConnection) connection;
                message = jmsSenderConnection.getResponseMessage();

            } else if (connection instanceof McfJmsSenderConnection) {
                McfJmsSenderConnection jmsSenderConnection = (McfJmsSenderConnection) connection;
                message = jmsSenderConnection.getResponseMessage();

            } else if (connection instanceof OneWayMessageSender.OneWayWebServiceConnection) {
                log.info("doSendAndReceive: oneway - no response expected");
                return null;

            }

            if (message == null) {
                log.info("doSendAndReceive: got NO response: TIMEOUT");
                return null;
            }

            if (!(message instanceof TextMessage)) {
                throw new WebServiceTransformerException(
                        "Illegal response message type: response is not a TextMessage");
            }

            if (response instanceof Boolean) {
                // ignore
            }

            ServiceResponse<?> serviceResponse = new ServiceObjectEndpointSoapImpl(
                    (TextMessage) message, response);
            return serviceResponse;

        } catch (JMSException e) {
            IOException ioEx = new IOException("JMS problem");
            ioEx.initCause(e);
            throw ioEx;
        }

    }

    public Object sendSourceAndReceiveToResultMCF(String uri,
                                    final Source requestPayload, final WebServiceMessageCallback requestCallback,
                                    final Result responseResult) {
        try {
            try {
                final Transformer transformer;

                    transformer = createTransformer();

                Object result = doSendAndReceive(uri, transformer, requestPayload, requestCallback,
                                                 new SourceExtractor() {
                                                     @Override
                                                     public Object extractData(Source source)
                                                                             throws IOException, TransformerException {
                                                         transformer.transform(source,
                                                                               responseResult);
                                                         return Boolean.TRUE;
                                                     }
                                                 });
                if (result instanceof Boolean) {
                    Boolean retVal = (Boolean) result;
                    return retVal != null && retVal.booleanValue();
                } else if (result instanceof ServiceResponse) {
                    @SuppressWarnings("unchecked")
                    ServiceResponse<Object> serviceResponse = (ServiceResponse<Object>) result;
                    if (serviceResponse.getPayload() instanceof Boolean) {
                        return result;
                    } else {
                        return Boolean.FALSE;
                    }
                } else {
                    return Boolean.FALSE;
                }
            } catch (TransformerConfigurationException ex) {
                throw new WebServiceTransformerException("Could not create transformer", ex);

            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    private Object doSendAndReceive(String uri, final Transformer transformer,
                                    final Source requestPayload,
                                    final WebServiceMessageCallback requestCallback,
                                    final SourceExtractor responseExtractor) {

        try {
            Assert.notNull(responseExtractor, "responseExtractor must not be null");

            return sendAndReceive(uri, new WebServiceMessageCallback() {
                public void doWithMessage(WebServiceMessage message) throws IOException,
                        TransformerException {
                    transformer.transform(requestPayload, message.getPayloadResult());
                    if (requestCallback != null) {
                        requestCallback.doWithMessage(message);
                    }
                }
            }, new SourceExtractorMessageExtractor(responseExtractor));

        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    private static class SourceExtractorMessageExtractor implements WebServiceMessageExtractor {

        private final SourceExtractor sourceExtractor;

        private SourceExtractorMessageExtractor(SourceExtractor sourceExtractor) {
            this.sourceExtractor = sourceExtractor;
        }

        @Override
        public Object extractData(WebServiceMessage message) throws IOException,
                TransformerException {
            return sourceExtractor.extractData(message.getPayloadSource());
        }
    }


    public static ServiceRequestSoap<?> getServiceRequestSoap() {
        return serviceRequestStorage.get();
    }

    // rethrows the given throwable unchanged, also if it is a checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
