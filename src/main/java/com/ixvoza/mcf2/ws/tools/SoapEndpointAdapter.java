/*
 * Runs one SOAP request that arrived over JMS through a GenericSoapOperation. invoke takes the JMS
 * TextMessage from the thread's transport connection and checks the sender's signature when a
 * security manager is set. It then unmarshals the payload, wraps it with monitoring properties
 * copied from the JMS message, and dispatches it through invokeInternal. A non-null
 * ServiceResponse has its payload marshalled into the response message; one-way and null results
 * write nothing. Unexpected runtime failures from the operation, and unmarshalling failures on
 * messages typed as responses, become RetryException.
 */
package com.ixvoza.mcf2.ws.tools;

import com.ixvoza.mcf2.ws.exception.FunctionalException;
import com.ixvoza.mcf2.ws.exception.FunctionalRuntimeException;
import com.ixvoza.mcf2.ws.exception.TechnicalException;
import com.ixvoza.mcf2.ws.exception.TechnicalRuntimeException;
import com.ixvoza.mcf2.ws.model.internal.ServiceObjectEndpointSoapImpl;
import com.ixvoza.mcf2.ws.security.WsSecurityManager;
import com.ixvoza.mcf2.ws.security.WsSecurityUtils;
import com.ixvoza.mcf2.ws.service.GenericSoapOperation;
import com.ixvoza.mcf2.ws.service.OnewaySoapOperation;
import com.ixvoza.mcf2.ws.service.SoapEndpoint;
import com.ixvoza.mcf2.ws.service.SoapOperation;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import net.elrelia.mcf2.exception.RetryException;
import net.elrelia.mcf2.exception.base.MCFErrorCode;
import net.elrelia.mcf2.listener.MCFMessageListenerAdapter;
import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.sender.MessageType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.NestedRuntimeException;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.springframework.util.Assert;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.MessageEndpoint;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessage;
import org.springframework.ws.support.MarshallingUtils;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.jms.JmsReceiverConnection;
import org.springframework.xml.XmlException;

/**
 * Adapter to be able to use oxm abstraction.
 */
public class SoapEndpointAdapter implements MessageEndpoint, InitializingBean {

    private static final Log log = LogFactory.getLog(SoapEndpointAdapter.class);

    private Marshaller marshaller;

    private Unmarshaller unmarshaller;

    /**
     * May be null when the protected constructor is used; invokeInternal then takes its
     * unknown-operation branch and returns null, so no response is written.
     */
    private GenericSoapOperation operation;
    /**
     * Optional; while null, invoke skips authentication entirely.
     */
    private WsSecurityManager securityManager;

    /**
     * One object serves both directions, so it must also implement Unmarshaller; otherwise
     * construction fails with IllegalArgumentException.
     */
    public SoapEndpointAdapter(Marshaller marshaller, GenericSoapOperation operation) {
        Assert.notNull(marshaller, "marshaller must not be null");
        if (marshaller instanceof Unmarshaller) {
            setMarshaller(marshaller);
            setUnmarshaller((Unmarshaller) marshaller);
        } else {
            throw new IllegalArgumentException("Marshaller [" + marshaller +
                    "] does not implement the Unmarshaller " +
                    "interface. Please set an Unmarshaller explicitely by using the " +
                    "SoapEndpointAdapter(Marshaller, Unmarshaller) constructor.");
        }
        this.operation = operation;
    }


    /**
     * Leaves operation unset, so no SoapEndpoint annotation is read and the base invokeInternal
     * returns null.
     */
    protected SoapEndpointAdapter(Marshaller marshaller, Unmarshaller unmarshaller) {
        Assert.notNull(marshaller, "marshaller must not be null");
        Assert.notNull(unmarshaller, "unmarshaller must not be null");
        setMarshaller(marshaller);
        setUnmarshaller(unmarshaller);
    }

    public Marshaller getMarshaller() {
        return marshaller;
    }

    /**
     * Sets the O/X Marshaller. This Marshaller will serialize the response Object to the XML result.
     *
     * @param marshaller
     */
    public final void setMarshaller(Marshaller marshaller) {
        this.marshaller = marshaller;
    }

    /**
     * Returns the O/X Unmarshaller, if registered. This Unmarshaller will unserialize the XML request to the request Object.
     */
    public Unmarshaller getUnmarshaller() {
        return unmarshaller;
    }

    /**
     * Sets the O/X Unmarshaller. Needs to be set if a marshaller has not been set and has been set to something different
     * than an Unmarshaller implementation.
     *
     * @param unmarshaller the Unmarshaller
     * @see #setMarshaller
     */
    public final void setUnmarshaller(Unmarshaller unmarshaller) {
        this.unmarshaller = unmarshaller;
    }

    public void afterPropertiesSet() throws Exception {
    }

    /**
     * Unmarshals the JMS request, invokes the operation and marshals its response, if any.
     *
     * @param messageContext
     * @throws Exception
     */
    public final void invoke(MessageContext messageContext) throws Exception { // NOSONAR
        // Reads the connection bound to the current thread. Only JMS receiver connections are
        // accepted, because the security check and monitoring details read JMS message properties.
        // The cast to TextMessage fails with ClassCastException for other JMS message types.
        TransportContext transportContext = TransportContextHolder.getTransportContext();
        WebServiceConnection connection = transportContext.getConnection();
        TextMessage jmsMessage = null;
        if (connection instanceof JmsReceiverConnection) {
             jmsMessage = (TextMessage) ((JmsReceiverConnection) connection).getRequestMessage();
        } else {
            log.error("connection is not a JmsReceiverConnection");
            throw new RuntimeException("connection is not a JmsReceiverConnection");
        }
        
        //perform security check if available by using the SOAP action (username, password, nonce and created)
        if (securityManager != null) {
            // The SOAP action selects the auth config; the cast assumes the request is a
            // SoapMessage.
            String operation = McfEndpointMapping.getSoapAction((SoapMessage)messageContext.getRequest());
            performSecurityCheck(jmsMessage, operation);
        }

        Object requestObject = null;
        try { // try to unmarshal the request
            WebServiceMessage request = messageContext.getRequest();
            requestObject = unmarshalRequest(request);
        } catch (XmlException e) {
            // if the message is a response message we'll put it back to the queue
            if (messageContext.getRequest() instanceof SaajSoapMessage) {
                SOAPMessage saajMessage = ((SaajSoapMessage) messageContext.getRequest()).getSaajMessage();
                MimeHeaders headers = saajMessage.getMimeHeaders();
                // Only a JMSType header with exactly one value equal to MessageType.Response turns
                // the failure into RetryException. A missing or multi-valued header, a different
                // type, or a non-SAAJ request rethrows the original XmlException.
                String[] typeValues = headers.getHeader("JMSType");
                if (typeValues != null && typeValues.length == 1) {
                    String typeValue = typeValues[0];
                    if (MessageType.Response.toString().equals(typeValue)) {
                        throw new RetryException(e.toString());
                    }
                }
            }
            throw e;
        }
        /* initialize the details that we need to ABSOLUTELY pass to any sent back response. */
        final AppMonDetailsType originalAppMonDetails = new AppMonDetailsType();
        // getStringProperty yields null for properties absent from the JMS message, so missing
        // EAI_ properties leave those fields null.
        originalAppMonDetails.setBpId(jmsMessage.getStringProperty("EAI_BPID"));
        originalAppMonDetails.setBpName(jmsMessage.getStringProperty("EAI_BPName"));
        originalAppMonDetails.setBoId(jmsMessage.getStringProperty("EAI_BOID"));
        originalAppMonDetails.setCallingApp(jmsMessage.getStringProperty("EAI_CallingApp"));
        originalAppMonDetails.setInitiator(jmsMessage.getStringProperty("EAI_Initiator"));

        ServiceObjectEndpoint<?> serviceObject = new ServiceObjectEndpointSoapImpl(jmsMessage, requestObject, originalAppMonDetails);
        // The annotation on the operation's class supplies the Java package and schema; without it
        // both stay unset on the service object.
        SoapEndpoint annotation = operation != null ? operation.getClass().getAnnotation(SoapEndpoint.class) : null;
        if (annotation != null) {
            serviceObject.setJavaPackage(annotation.context());
            serviceObject.setSchema(annotation.schema());
        }
        // A subclass returning false here skips the operation and leaves the response message
        // untouched.
        boolean invoke = onUnmarshalRequest(messageContext, requestObject);
        if (invoke) {
            ServiceResponse<?> serviceResponse = invokeInternal(serviceObject);
            // Null comes back for one-way operations, for operations returning no response, and
            // for unknown operation types; all of these skip marshalling.
            if (serviceResponse != null) {
                Object responseObject = serviceResponse.getPayload();
                WebServiceMessage response = messageContext.getResponse();
                marshalResponse(responseObject, response);
                onMarshalResponse(messageContext, requestObject, responseObject);
            }
        }
    }
    
    /**
     * Authenticates the sender of one message. Operations without an auth config pass unchecked. A
     * null password for the sender means an unknown sender. A failed signature check means a bad
     * signature. A NestedRuntimeException during lookup or checking means a technical problem. All
     * three end in TechnicalRuntimeException with AUTHENTICATION_FAILED.
     */
    private void performSecurityCheck(TextMessage jmsMessage, String operation) throws JMSException {
        if (securityManager.containsAuthConfig(operation)) {
            //only operations with an auth config are checked
            String nonce = jmsMessage.getStringProperty(MessagePropertyConstants.SBUS_AUTH_NONCE);
            String created = jmsMessage.getStringProperty(MessagePropertyConstants.SBUS_AUTH_TIMESTAMP);
            String digest = jmsMessage.getStringProperty(MessagePropertyConstants.SBUS_AUTH_DIGEST);
            // The username is taken from the JMS message, and the operation and username together
            // select the stored password.
            String username = WsSecurityUtils.getUsername(jmsMessage);
            try {
                String password = securityManager.getPassword(operation, username);
                if (password == null) {
                    log.warn("The sender could not be authenticated (unknown sender): operation=" + operation +
                        ", username=" + username + ", created=" + created + ", nonce=" + nonce + ", digest=" + digest);
                    throw new TechnicalRuntimeException(MCFErrorCode.AUTHENTICATION_FAILED.getErrorCode(),
                            "The sender of the message could not be authenticated: sender unknown (sender was: " + username + ")");
                }
                // The signature is verified from the message's properties using the stored
                // password.
                boolean signingOk = WsSecurityUtils.checkSigning(password, jmsMessage);
                if (!signingOk) {
                    log.warn("The sender could not be authenticated: operation=" + operation +
                            ", username=" + username + ", created=" + created + ", nonce=" + nonce + ", digest=" + digest);
                    throw new TechnicalRuntimeException(MCFErrorCode.AUTHENTICATION_FAILED.getErrorCode(),
                            "The sender of the message could not be authenticated (sender was: " + username + ")");
                }
                log.info("signing ok: operation=" + operation + ", username=" + username);
            } catch (NestedRuntimeException ex) {
                log.warn("failed to check signing of message", ex);
                throw new TechnicalRuntimeException(MCFErrorCode.AUTHENTICATION_FAILED.getErrorCode(),
                    "The sender of the message could not be authenticated (technical problem)");
            }
        }    
    }

    /**
     * Returns the unmarshalled request object. Runtime failures, including Spring's XmlException,
     * are logged and rethrown unchanged so invoke can decide whether to retry.
     */
    private Object unmarshalRequest(WebServiceMessage request) throws IOException {
        Unmarshaller unmarshaller = getUnmarshaller();
        // A missing unmarshaller fails with IllegalArgumentException, which is not an
        // XmlException, so it is never converted to a retry.
        Assert.notNull(unmarshaller, "No unmarshaller registered. Check configuration of endpoint.");
        long processTimeStart;
        try {
            processTimeStart = System.currentTimeMillis();
            Object requestObject = MarshallingUtils.unmarshal(unmarshaller, request);
            // Elapsed wall-clock time in milliseconds; for example, a start at 1000 and an end at
            // 1012 logs 12 ms.
            log.debug("#Timer# unmarshalling done in " + (System.currentTimeMillis() - processTimeStart) + " ms.");
            if (log.isDebugEnabled()) {
                log.debug("Unmarshalled payload request to [" + requestObject + "]");
            }
            return requestObject;
        }
        catch (RuntimeException ex) {
            // Both branches log at warn level; the stack trace is attached only when debug logging
            // is enabled.
            if (log.isDebugEnabled()) {
                log.warn("Unmarshalling payload failed: " + ex, ex);
            }
            else {
                log.warn("Unmarshalling payload failed: " + ex);
            }
            throw ex;
        }
    }

    /**
     * Template method that allows subclasses to vote on whether to continue invoking this endpoint.
     * <p/>
     * This implementation simply returns <code>true</code>.
     */
    protected boolean onUnmarshalRequest(MessageContext messageContext, Object request) throws Exception {
        return true;
    }

    /**
     * Writes the response payload into the outgoing message through the configured marshaller. A
     * missing marshaller fails only here, after the operation has already run.
     */
    private void marshalResponse(Object response, WebServiceMessage webServiceResponse) throws IOException {
        Marshaller marshaller = getMarshaller();
        long processTimeStart;
        Assert.notNull(marshaller, "No marshaller registered. Check configuration of endpoint.");
        if (log.isDebugEnabled()) {
            log.debug("Marshalling [" + response + "] to response payload");
        }
        processTimeStart = System.currentTimeMillis();
        MarshallingUtils.marshal(marshaller, response, webServiceResponse);
        log.debug("#Timer# marshalling done in " + (System.currentTimeMillis() - processTimeStart) + " ms.");
    }

    /**
     * Template method called after the response has been marshalled.
     * <p/>
     * This implementation does nothing.
     */
    protected void onMarshalResponse(MessageContext messageContext, Object request, Object response) {
        // Do nothing
    }

    /**
     * Dispatches by interface, testing one-way first, so an operation implementing both interfaces
     * is treated as one-way. A one-way call signals signalOneWay. A request-response call signals
     * signalAnswer only when a non-null response comes back.
     */
    protected ServiceResponse<?> invokeInternal(ServiceObjectEndpoint<?> request) throws FunctionalException, TechnicalException, FunctionalRuntimeException, TechnicalRuntimeException {
        log.debug("invokeInternal: request = " + request);
        try {
            if (this.operation instanceof OnewaySoapOperation) {
                ((OnewaySoapOperation) this.operation).invoke(request);
                MCFMessageListenerAdapter.signalOneWay();
                log.info("invoke: oneway operation (no response)");
                return null;
            } else if (this.operation instanceof SoapOperation) {
                ServiceResponse<?> response = ((SoapOperation) this.operation).invoke(request);
                if (response == null) {
                    log.info("invoke: operation returned NO response (null)");
                    return response;
                }
                MCFMessageListenerAdapter.signalAnswer();
                log.debug("invoke: returning response = " + response);
                return response;
            } else {
                log.error("unknown operation interface");
                return null;
            }
        } catch (FunctionalException te) {
            if (log.isDebugEnabled()) {
                log.debug("invoke throws exception: " + te);
            }
            throw te;
        } catch (TechnicalException te) {
            if (log.isDebugEnabled()) {
                log.debug("invoke throws exception: " + te);
            }
            throw te;
        } catch (FunctionalRuntimeException re) {
            if (log.isDebugEnabled()) {
                log.debug("invoke throws exception: " + re);
            }
            throw re;
		} catch (TechnicalRuntimeException re) {
			if (log.isDebugEnabled()) {
				log.debug("invoke throws exception: " + re);
			}
			throw re;
        } catch (RetryException re) {
            if (log.isDebugEnabled()) {
                log.debug("invoke throws exception: " + re);
            }
            throw re;
        } catch (RuntimeException re) {
            if (re.getMessage() != null) {
                log.warn("Catched unexpected " + re + " (" + re.getMessage() + ") - retrying");
            } else {
                log.warn("Catched unexpected " + re + " - retrying");
            }
            if (log.isDebugEnabled()) {
                log.debug("Catched unexpected Throwable", re);
            }
            throw new RetryException(re + " (" + re.getMessage() + ")");
        }
    }
    
    /**
     * When set, invoke authenticates each request whose SOAP action has an auth config before
     * unmarshalling it.
     */
    public void setSecurityManager(WsSecurityManager securityManager) {
        this.securityManager = securityManager;
    }
}
