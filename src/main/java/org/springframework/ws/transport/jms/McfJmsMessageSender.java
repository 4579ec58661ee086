/*
 * createConnection opens its own JMS connection and session, resolves the request queue named in
 * the URI, creates an empty bytes or text request message and returns all of these inside an
 * McfJmsSenderConnection. Delivery mode, priority, time to live and reply queue are read from the
 * URI by Spring-WS's JmsTransportUtils, while timeout and oneway are found by regex in the URI's
 * scheme-specific part. The encoding, transaction flag and post-processor set on this sender are
 * passed to every connection it creates.
 */
package org.springframework.ws.transport.jms;

import java.io.IOException;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.connection.ConnectionFactoryUtils;
import org.springframework.jms.core.MessagePostProcessor;
import org.springframework.jms.support.JmsUtils;
import org.springframework.jms.support.destination.JmsDestinationAccessor;
import org.springframework.util.StringUtils;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.WebServiceMessageSender;
import org.springframework.ws.transport.jms.support.JmsTransportUtils;

/**
 * {@link WebServiceMessageSender} for <code>jms:</code> URIs, as Spring-WS's {@link JmsMessageSender}, with what MCF2
 * adds to the URI: <code>timeout=</code> (ms to wait for the answer, instead of the receiveTimeout) and
 * <code>oneway=1</code> (send only, wait for no answer).
 * <p/>
 * Example: <code>jms:SERVICE.QUEUE?messageType=TEXT_MESSAGE&amp;replyToName=REPLY.QUEUE&amp;timeout=5000&amp;priority=4</code>
 */
public class McfJmsMessageSender extends JmsDestinationAccessor implements WebServiceMessageSender {

    /**
     * Only digits match, so a negative or non-numeric value is ignored and the default applies.
     */
    private static final Pattern TIMEOUT_PATTERN = Pattern.compile("timeout=(\\d+)");

    private static final Pattern ONEWAY_PATTERN = Pattern.compile("oneway=(\\d+)");

    /**
     * Defaults are Spring-WS JmsMessageSender's own constants.
     */
    private long receiveTimeout = JmsMessageSender.DEFAULT_RECEIVE_TIMEOUT;

    private String textMessageEncoding = JmsMessageSender.DEFAULT_TEXT_MESSAGE_ENCODING;

    private MessagePostProcessor postProcessor;

    public McfJmsMessageSender() {
    }

    public McfJmsMessageSender(javax.jms.ConnectionFactory connectionFactory) {
        setConnectionFactory(connectionFactory);
    }

    /** Time in ms to wait for an answer when the URI gives no <code>timeout=</code>. */
    public void setReceiveTimeout(long receiveTimeout) {
        this.receiveTimeout = receiveTimeout;
    }

    public void setTextMessageEncoding(String textMessageEncoding) {
        this.textMessageEncoding = textMessageEncoding;
    }

    /** Applied to each request message before it is sent (e.g. a SoapRequestMessagePostProcessor). */
    public void setPostProcessor(MessagePostProcessor postProcessor) {
        this.postProcessor = postProcessor;
    }

    public WebServiceConnection createConnection(URI uri) throws IOException {
        Connection jmsConnection = null;
        Session jmsSession = null;
        try {
            jmsConnection = createConnection();
            jmsSession = createSession(jmsConnection);
            Destination requestDestination = resolveDestinationName(jmsSession, JmsTransportUtils.getDestinationName(uri));
            // Only the bytes type gives a BytesMessage; any other message type, including none,
            // gives a TextMessage.
            Message requestMessage = JmsTransportUtils.getMessageType(uri) == JmsTransportConstants.BYTES_MESSAGE_TYPE
                    ? jmsSession.createBytesMessage() : jmsSession.createTextMessage();
            // Only exactly 1 means oneway; oneway=0, a missing parameter or any other number keeps
            // request-reply.
            boolean oneway = getIntParameter(ONEWAY_PATTERN, uri, 0) == 1;
            McfJmsSenderConnection wsConnection = new McfJmsSenderConnection(getConnectionFactory(), jmsConnection,
                    jmsSession, requestDestination, requestMessage, oneway);
            wsConnection.setDeliveryMode(JmsTransportUtils.getDeliveryMode(uri));
            wsConnection.setPriority(JmsTransportUtils.getPriority(uri));
            // timeout=5000 in the URI gives 5000 ms; without it the receiveTimeout is used, cast
            // to int, so a value above Integer.MAX_VALUE wraps.
            wsConnection.setReceiveTimeout(getIntParameter(TIMEOUT_PATTERN, uri, (int) receiveTimeout));
            String replyToName = JmsTransportUtils.getReplyToName(uri);
            // A reply queue is resolved only when the URI names one; otherwise none is set here.
            if (StringUtils.hasLength(replyToName)) {
                wsConnection.setResponseDestination(resolveDestinationName(jmsSession, replyToName));
            }
            wsConnection.setTimeToLive(JmsTransportUtils.getTimeToLive(uri));
            wsConnection.setTextMessageEncoding(textMessageEncoding);
            wsConnection.setSessionTransacted(isSessionTransacted());
            wsConnection.setPostProcessor(postProcessor);
            return wsConnection;
        } catch (JMSException ex) {
            // Both Spring helpers accept null, which covers a failure in createConnection itself;
            // JmsTransportException is an IOException, matching this method's signature.
            JmsUtils.closeSession(jmsSession);
            ConnectionFactoryUtils.releaseConnection(jmsConnection, getConnectionFactory(), true);
            throw new JmsTransportException(ex);
        }
    }

    public boolean supports(URI uri) {
        // Only URIs with the jms scheme are accepted.
        return JmsTransportConstants.JMS_URI_SCHEME.equals(uri.getScheme());
    }

    /**
     * Returns the number the pattern's first group finds in the URI, or the default value where it finds none.
     */
    public static int getIntParameter(Pattern pattern, URI uri, int defaultValue) {
        // For "jms:Q?timeout=5000" the text searched is "Q?timeout=5000"; find returns the first
        // match, and a digit run beyond the int range makes parseInt throw NumberFormatException.
        Matcher matcher = pattern.matcher(uri.getSchemeSpecificPart());
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return defaultValue;
    }
}
