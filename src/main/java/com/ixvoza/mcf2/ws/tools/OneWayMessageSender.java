/*
 * Routes one-way requests through a delegate WebServiceMessageSender. supports accepts a URI only
 * when its oneway parameter is 1 and the delegate also supports it, and createConnection wraps the
 * delegate's connection. The wrapper forwards sending, closing and error checks, but receive
 * always returns null, so no response is read. McfWebServiceTemplate recognises this connection
 * type and returns null, and its sendOneway appends oneway=1 to the URI to select this sender.
 */
package com.ixvoza.mcf2.ws.tools;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import javax.jms.JMSException;
import javax.jms.Message;

import net.elrelia.mcf2.model.MessagePropertyConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.WebServiceMessageSender;
import org.springframework.ws.transport.jms.McfJmsMessageSender;
import org.springframework.ws.transport.jms.McfJmsSenderConnection;

/**
 * <p>Implementation of Spring-WS WebServiceMessageSender, especially for oneway communication.<br>
 * The message is sent via the delegate sender; there is
 * no receiving (has to be done elsewhere).<br>
 * 
 */
public class OneWayMessageSender implements WebServiceMessageSender {
    /**
     * Tag to look for in JMS URI (for one-way communication).
     */
    private final static Pattern ONEWAY_FLAG_PATTERN = Pattern.compile("oneway=(\\d+)");

    /**
     * Logging facility.<br>
     */
    private final static Log log = LogFactory.getLog(OneWayMessageSender.class);

    /**
     * Does the real sending and connection creation; the constructor stores it without a null
     * check, so a null delegate fails on first use.
     */
    private final WebServiceMessageSender delegate;

    /**
     * Wraps a delegate connection and hides any reply; McfWebServiceTemplate checks for this type
     * to decide that no response is expected.
     */
    protected final static class OneWayWebServiceConnection implements WebServiceConnection {
        protected final static Logger log = Logger.getLogger(OneWayWebServiceConnection.class);
        
        private final WebServiceConnection delegate;
        
        public OneWayWebServiceConnection(final WebServiceConnection delegate) {
            Assert.notNull(delegate);
            this.delegate = delegate;
        }

        public void close() throws IOException {
            this.delegate.close();
        }

        public String getErrorMessage() throws IOException {
            return this.delegate.getErrorMessage();
        }

        public URI getUri() throws URISyntaxException {
            return this.delegate.getUri();
        }

        public boolean hasError() throws IOException {
            return this.delegate.hasError();
        }

        /**
         * Returns null without touching the delegate, so the caller never waits for a reply.
         */
        public WebServiceMessage receive(WebServiceMessageFactory messageFactory) throws IOException {
            log.debug("receive(): This is a one way webservice. Returning null immediately.");
            return null;
        }

        public void send(final WebServiceMessage message) throws IOException {
            this.delegate.send(message);
        }
    }

    public OneWayMessageSender(final WebServiceMessageSender delegate) {
        this.delegate = delegate;
    }

    /**
     * The connection is created and flagged before any message is sent through it.
     */
    public WebServiceConnection createConnection(final URI uri)
        throws IOException {

        WebServiceConnection connection = this.delegate.createConnection(uri);
        // Only McfJmsSenderConnection exposes a request message to flag; other connection types
        // are wrapped unchanged.
        if (connection instanceof McfJmsSenderConnection) {
            McfJmsSenderConnection mcfJmsSenderConnection = (McfJmsSenderConnection) connection;
            Message message = mcfJmsSenderConnection.getRequestMessage();
            if (message != null) {
                try {
                    message.setStringProperty(MessagePropertyConstants.SBUS_ONEWAY_REQUEST, MessagePropertyConstants.SBUS_ONEWAY_REQUEST_TRUE);
                } catch (JMSException ex) {
                    log.warn("oneway: failed to mark message with oneway flag", ex);
                }
            } else {
                // Reached when the request message is null; the message then goes out without the
                // one-way property.
                log.warn("oneway: wrong sender connection type: can not mark message with oneway flag");
            }
        }

        return new OneWayWebServiceConnection(connection);
    }
    
    

    /**
     * Returns <code>true</code> if the URI carries the flag "oneway=1"
     * and the delegate sender supports the URI.
     */
    public boolean supports(URI uri) {
        log.debug("oneway uri check: "+uri);
        
        // For a URI containing "&amp;oneway=1" the pattern captures 1; 0 is the value passed as
        // default.
        int onewayFlag = McfJmsMessageSender.getIntParameter(ONEWAY_FLAG_PATTERN, uri, 0);
        // Any other value, such as oneway=2, makes this sender decline the URI even if the
        // delegate could handle it.
        if(onewayFlag == 1) {
            return delegate.supports(uri);
        }
        return false;
    }
}
