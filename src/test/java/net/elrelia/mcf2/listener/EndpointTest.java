/*
 * Drives the example endpoint with XML and JAXB requests sent through the shared MessageSender and
 * checks the answers and their SBUS properties. Error paths are covered as well: unknown services
 * and invalid payloads must come back as fatal service responses with an error code, and a fatal
 * answer for a fatal service is moved to the error queue. Further tests check that marker elements
 * in the echo payload make the endpoint requeue, delay or back out a message, and that the default
 * and experimental XML processors agree on schema validation.
 */
package net.elrelia.mcf2.listener;

import static net.elrelia.mcf2.ExampleContext.bean;
import static net.elrelia.mcf2.ExampleContext.receiveText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.ExampleContext;
import net.elrelia.mcf2.example.ExampleMain;
import net.elrelia.mcf2.example.model.OrderService;
import net.elrelia.mcf2.exception.internal.FatalServiceResponseException;
import net.elrelia.mcf2.exception.internal.MCFMessageConversionException;
import net.elrelia.mcf2.exception.internal.XMLException;
import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.model.impl.ServiceEventXml;
import net.elrelia.mcf2.model.impl.ServiceRequestJaxb;
import net.elrelia.mcf2.model.impl.ServiceRequestXml;
import net.elrelia.mcf2.sender.MessageSender;
import net.elrelia.mcf2.sender.MessageType;
import net.elrelia.mcf2.shortcut.ShortcutMessage;
import net.elrelia.mcf2.util.FatalResponseFactory;
import net.elrelia.mcf2.util.MCFJmsTemplate;
import net.elrelia.mcf2.util.MessageLoggerImpl;
import net.elrelia.mcf2.xml.DefaultXmlProcessor;
import net.elrelia.mcf2.xml.ExperimentalXmlProcessor;

import org.junit.Test;
import org.springframework.jms.core.SessionCallback;

/**
 * The endpoint (listener container, adapter, converter, MCFListener, registry) serves XML and JAXB
 * requests, answers fatal responses, retries, delays and backs out.
 */
public class EndpointTest {

    /**
     * Schema and JAXB package of the example order model, used for validation and binding.
     */
    private static final String SCHEMA = "schema/example-orders.xsd";
    private static final String PACKAGE = "net.elrelia.mcf2.example.model";

    private MessageSender sender = bean(MessageSender.class);

    @Test
    public void servesAnXmlRequestWithTheSbusProperties() throws Exception {
        // echoXml answers with the text reversed and upper-cased, so "abc" comes back as "CBA".
        ServiceResponse<?> answer = sender.sendSyncRequest(new ServiceRequestXml("echoXml", "001", "<echo><text>abc</text></echo>"));

        assertEquals("<echo><text>CBA</text></echo>", answer.getPayload());
        Message message = answer.getIncomingMessage();
        // The answer is typed as a response and carries the service name and version of the
        // request.
        assertEquals(MessageType.Response.toString(), message.getJMSType());
        assertEquals("echoXml", message.getStringProperty(MessagePropertyConstants.SERVICE_NAME));
        assertEquals("001", message.getStringProperty(MessagePropertyConstants.SERVICE_VERSION));
    }

    @Test
    public void servesAJaxbRequestValidatedAgainstItsSchema() throws Exception {
        // The confirmation reads quantity, item and originator, here "2 x pear for example".
        ServiceResponse<?> answer = sender.sendSyncRequest(new ServiceRequestJaxb(ExampleMain.order("pear", 2), SCHEMA, PACKAGE));

        OrderService order = (OrderService) ((JAXBElement<?>) answer.getPayload()).getValue();
        assertEquals("2 x pear for example", order.getOrderServiceOutput().getConfirmation());
        assertEquals(PACKAGE, answer.getIncomingMessage().getStringProperty(MessagePropertyConstants.SERVICE_JAVA_PACKAGE));
    }

    @Test
    public void bothXmlProcessorsRefuseWhatTheSchemaForbids() throws Exception {
        JAXBElement<?> order = ExampleMain.order("pear", 2);
        // Serialize with one processor and deserialize with the other, so both share one view of
        // valid XML.
        String xml = DefaultXmlProcessor.getInstance().serialize(order, SCHEMA, PACKAGE);
        assertEquals("pear", ((OrderService) ((JAXBElement<?>) ExperimentalXmlProcessor.getInstance()
                .deserialize(xml, SCHEMA, PACKAGE)).getValue()).getOrderServiceInput().getItem());
        // Replacing the quantity 2 with 0 breaks the schema rule the fail messages name, so both
        // processors must throw XMLException.
        String invalid = xml.replace(">2<", ">0<");
        try {
            DefaultXmlProcessor.getInstance().deserialize(invalid, SCHEMA, PACKAGE);
            fail("quantity 0 is no positiveInteger");
        } catch (XMLException expected) {
        }
        try {
            ExperimentalXmlProcessor.getInstance().deserialize(invalid, SCHEMA, PACKAGE);
            fail("quantity 0 is no positiveInteger");
        } catch (XMLException expected) {
        }
    }

    @Test
    public void answersUnknownServicesAndInvalidPayloadsWithAFatalServiceResponse() throws Exception {
        // An unknown service, valid XML that does not bind, and XML that is not well formed; only
        // the prefix of the last code is checked.
        assertEquals("MCF-SERVICE-NOT-FOUND", fatalErrorCode(new ServiceRequestXml("nothing", "001", "<nothing/>")));
        assertEquals("MCF-XML-JAXB", fatalErrorCode(new ServiceRequestXml("orderService", "001", "<orderService><x/></orderService>")));
        String notWellFormed = fatalErrorCode(new ServiceRequestXml("orderService", "001", "<orderService"));
        assertTrue(notWellFormed, notWellFormed.startsWith("MCF-XML"));

        // a SOAP request that fails with no error code is answered with a SOAP fault all the same
        TextMessage fault = bean(MCFJmsTemplate.class).execute(new SessionCallback<TextMessage>() {
            public TextMessage doInJms(Session session) throws JMSException {
                TextMessage soapRequest = session.createTextMessage("<quoteRequest/>");
                soapRequest.setStringProperty("SOAPJMS_soapAction", "quote");
                soapRequest.setJMSReplyTo(session.createQueue("MCF.CLIENT.REPLY"));
                // The factory is called directly inside a JMS session, with a conversion exception
                // that carries no error code; execute returns whatever the callback returns.
                return bean(FatalResponseFactory.class).createFatalServiceResponse(session, soapRequest,
                        new MCFMessageConversionException(null, null, "no code"));
            }
        });
        // fault != null is tested first, so a null result fails the assert without a
        // NullPointerException.
        assertTrue(String.valueOf(fault), fault != null && fault.getText().contains("Fault"));
    }

    /**
     * Expects a FatalServiceResponseException whose message is named fatalServiceResponse, and
     * returns its fatal error code.
     */
    private String fatalErrorCode(ServiceRequestXml request) throws Exception {
        try {
            sender.sendSyncRequest(request);
            throw new AssertionError("no fatalServiceResponse");
        } catch (FatalServiceResponseException ex) {
            Message fatal = ex.getFatalServiceResponse().getIncomingMessage();
            assertEquals("fatalServiceResponse", fatal.getStringProperty(MessagePropertyConstants.SERVICE_NAME));
            return fatal.getStringProperty(MessagePropertyConstants.SBUS_FATAL_ERROR_CODE);
        }
    }

    @Test
    public void requeuesARetryUntilTheServiceAnswers() throws Exception {
        // The retry marker makes the service ask for a requeue; the answer arrives only
        // afterwards, with a requeue count of 2.
        ServiceResponse<?> answer = sender.sendSyncRequest(new ServiceRequestXml("echoXml", "001", "<echo><text>again</text><retry/></echo>"));

        assertEquals("<echo><text>NIAGA</text></echo>", answer.getPayload());
        assertEquals(2, answer.getIncomingMessage().getLongProperty(MessagePropertyConstants.SBUS_REQUEUE_COUNT));
    }

    @Test
    public void putsADelayedMessageOnTheDelayQueue() throws Exception {
        // The delay marker must put the event, unchanged, on the delay queue.
        sender.sendEvent(new ServiceEventXml("echoXml", "001", "<event><text>later</text><delay/></event>"));

        assertEquals("<event><text>later</text><delay/></event>", receiveText("MCF.DELAY", null));
    }

    @Test
    public void writesAMessageThatFailsEveryDeliveryToTheBackoutDirectory() throws Exception {
        // The crash marker fails every delivery; the backout file is named by message ID with ':'
        // replaced by '_', and the loop waits up to 100 × 100 ms, ten seconds.
        String id = sender.sendEvent(new ServiceEventXml("echoXml", "001", "<event><text>poison</text><crash/></event>"));
        File backout = new File("target/backout", id.replace(':', '_'));
        for (int i = 0; i < 100 && !backout.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(backout + " written", backout.exists());

        // nanoTime gives a new directory each run, so writing one message must leave exactly one
        // file in it.
        File unsent = new File("target/unsent-" + System.nanoTime());
        new MessageLoggerImpl().write(new ShortcutMessage(), unsent.getPath());
        assertEquals(1, unsent.list().length);
    }

    @Test
    public void movesAFatalAnswerForAFatalServiceToTheErrorQueue() throws Exception {
        try {
            sender.sendSyncRequest(new ServiceRequestXml("orderService", "001", "<orderService/>"));
            fail("invalid order answered");
        } catch (FatalServiceResponseException ex) {
            // Sending the fatal answer back to the service input queue is expected to move it to
            // the error queue, with the original payload escaped inside textFatalService.
            ExampleMain.forward(ExampleContext.get(), ex.getFatalServiceResponse().getIncomingMessage(), "MCF.SERVICE.IN");
        }
        String error = receiveText("MCF.ERROR", null);
        assertNotNull(error);
        assertTrue(error, error.contains("<textFatalService>&lt;orderService/&gt;</textFatalService>"));
    }
}
