package org.springframework.ws.transport.jms;

import java.io.IOException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Client side connection of {@link McfJmsMessageSender}: a {@link JmsSenderConnection} whose request message exists
 * from its creation on, and that waits for no answer when the request is oneway.
 */
public class McfJmsSenderConnection extends JmsSenderConnection {

    private final boolean oneway;

    protected McfJmsSenderConnection(ConnectionFactory connectionFactory, Connection connection, Session session,
                                     Destination requestDestination, Message requestMessage, boolean oneway)
            throws JMSException {
        // The request message is passed in already created, so properties can be set on it before
        // anything is written.
        super(connectionFactory, connection, session, requestDestination, requestMessage);
        this.oneway = oneway;
    }

    /**
     * A oneway request never waits for or reads a reply.
     */
    @Override
    protected void onReceiveBeforeRead() throws IOException {
        if (!oneway) {
            super.onReceiveBeforeRead();
        }
    }

    /**
     * Oneway connections never report a response, whatever the superclass would say.
     */
    @Override
    protected boolean hasResponse() throws IOException {
        return !oneway && super.hasResponse();
    }
}
