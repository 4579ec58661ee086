/*
 * Exercises the client side of the shared context: sync, async and event sends through
 * MCFJmsTemplate, and the local shortcut. Typed answers are checked by unmarshalling the order
 * confirmation, and a sender pointed at a queue nobody reads must time out. A template built by
 * hand checks that sync and async requests get different delivery modes. Async answers are matched
 * by correlation ID, and the shortcut must answer a local service without the broker only while it
 * is enabled; it is cleared from the sender in a finally block.
 */
package net.elrelia.mcf2.sender;

import static net.elrelia.mcf2.ExampleContext.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.ExampleContext;
import net.elrelia.mcf2.converter.MCFMessageConverter;
import net.elrelia.mcf2.example.EchoXmlService;
import net.elrelia.mcf2.example.model.OrderService;
import net.elrelia.mcf2.exception.internal.TimeoutException;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.model.impl.ServiceRequestXml;
import net.elrelia.mcf2.shortcut.ShortcutHandler;
import net.elrelia.mcf2.shortcut.ShortcutMessage;
import net.elrelia.mcf2.util.MCFJmsTemplate;

import org.junit.Test;
import org.springframework.jms.core.SessionCallback;

/**
 * The client's sync, async and event sends through MCFJmsTemplate, and the shortcut.
 */
public class MessageSenderTest {

    private MessageSender sender = bean(MessageSender.class);

    @Test
    public void givesTypedAnswersAndTimesOutWhenNoneComes() throws Exception {
        // An XML request for the order service is answered with a JAXB object; the confirmation
        // joins quantity, item and originator, giving "1 x fig for test".
        ServiceResponse<?> answer = sender.sendSyncRequest(new ServiceRequestXml("orderService", "001",
                "<orderService xmlns=\"http://elrelia.net/mcf2/example\" version=\"001\" originator=\"test\">"
                + "<orderServiceInput><item>fig</item><quantity>1</quantity></orderServiceInput></orderService>"));
        assertEquals("1 x fig for test",
                ((OrderService) ((JAXBElement<?>) answer.getPayload()).getValue()).getOrderServiceOutput().getConfirmation());

        // A sender wired by hand to a queue without a listener; the TimeoutException must come no
        // earlier than the 300 ms it was given.
        MessageSender nowhere = new MessageSender();
        nowhere.setJmsTemplate(bean(MCFJmsTemplate.class));
        nowhere.setOutQueueName("MCF.NOBODY.LISTENS");
        nowhere.setInQueueName("MCF.CLIENT.REPLY");
        long start = System.currentTimeMillis();
        try {
            nowhere.sendSyncRequest(new ServiceRequestXml("echoXml", "001", "<echo><text>x</text></echo>"), 300);
            fail("answer from nowhere");
        } catch (TimeoutException expected) {
            assertTrue(System.currentTimeMillis() - start >= 300);
        }
    }

    @Test
    public void sendsOnlySyncRequestsWithATimeToLiveNonPersistentWhereConfigured() throws Exception {
        // A separate template with non-persistent sync messages, so the shared template's settings
        // stay untouched.
        MCFJmsTemplate template = new MCFJmsTemplate(bean(ConnectionFactory.class));
        template.setMessageConverter(bean(MCFMessageConverter.class));
        template.setSyncMsgPersistent(false);
        ServiceRequestXml request = new ServiceRequestXml("echoXml", "001", "<echo><text>kept</text></echo>");
        request.setReplyTo("MCF.CLIENT.REPLY");
        request.setTimeToLive(60000);
        template.convertAndSend("MCF.PERSISTENCE", request);
        template.convertAndSendAsync("MCF.PERSISTENCE", request);

        // The sync request carries no SBUS_AsyncRequest property and must be non-persistent; the
        // async one is marked 'true' and must stay persistent.
        assertEquals(DeliveryMode.NON_PERSISTENT, template.receiveSelected("MCF.PERSISTENCE", "SBUS_AsyncRequest IS NULL").getJMSDeliveryMode());
        assertEquals(DeliveryMode.PERSISTENT, template.receiveSelected("MCF.PERSISTENCE", "SBUS_AsyncRequest = 'true'").getJMSDeliveryMode());

        // a request without reply-to converts without one
        Message noReplyTo = template.execute(new SessionCallback<Message>() {
            public Message doInJms(Session session) throws JMSException {
                return bean(MCFMessageConverter.class).toMessage(new ServiceRequestXml("echoXml", "001", "<echo/>"), session);
            }
        });
        assertNull(noReplyTo.getJMSReplyTo());
    }

    @Test
    public void sendsAsyncRequestsAnsweredUnderTheirCorrelationId() throws Exception {
        // The returned ID is the correlation ID the answer carries on the client reply queue.
        String id = sender.sendAsyncRequest(new ServiceRequestXml("echoXml", "001", "<echo><text>later</text></echo>"));

        ServiceResponse<?> answer = (ServiceResponse<?>) bean(MCFJmsTemplate.class)
                .receiveSelectedAndConvert("MCF.CLIENT.REPLY", "JMSCorrelationID='" + id + "'");
        assertEquals("<echo><text>RETAL</text></echo>", answer.getPayload());
    }

    @Test
    public void sendsTheEventThatAServiceMadeFromItsEventTemplate() throws Exception {
        ServiceRequestXml order = new ServiceRequestXml("orderService", "001",
                "<orderService xmlns=\"http://elrelia.net/mcf2/example\" version=\"001\" originator=\"shop\">"
                + "<orderServiceInput><item>kiwi</item><quantity>5</quantity></orderServiceInput></orderService>");
        // With an event target set, the order service sends an event that EchoXmlService records
        // as "ordered 5 x kiwi for shop".
        order.setEventTo("shop");
        sender.sendSyncRequest(order);

        assertEquals("ordered 5 x kiwi for shop", bean(EchoXmlService.class).getEvents().poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void shortcutRunsALocalServiceWithoutTheBrokerOnlyWhileEnabled() throws Exception {
        // The finally block clears the sender's shortcut handler, so later tests go through the
        // broker again.
        ShortcutHandler shortcut = new ShortcutHandler(Collections.singletonList(ExampleContext.get()));
        try {
            ServiceResponse<?> local = sender.sendSyncRequest(new ServiceRequestXml("echoXml", "001", "<echo><text>here</text></echo>"));
            assertEquals("<echo><text>EREH</text></echo>", local.getPayload());
            // A local answer is a ShortcutMessage, while a service the context does not offer is
            // not local.
            assertTrue(local.getIncomingMessage() instanceof ShortcutMessage);
            assertFalse(shortcut.isLocalService(new ServiceRequestXml("nothing", "001", "<nothing/>")));

            // Once disabled, the same service is reached over the broker and the answer is a real
            // JMS message.
            shortcut.setEnabled(false);
            ServiceResponse<?> remote = sender.sendSyncRequest(new ServiceRequestXml("echoXml", "001", "<echo><text>there</text></echo>"));
            assertEquals("<echo><text>EREHT</text></echo>", remote.getPayload());
            assertFalse(remote.getIncomingMessage() instanceof ShortcutMessage);
        } finally {
            sender.setShortcutHandler(null);
        }
    }
}
