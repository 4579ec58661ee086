/*
 * Loads the Spring context from "mcf2-example.xml" and then either sends one request described by
 * the command-line arguments or runs a fixed demo sequence, closing the context in both cases.
 * send picks the MessageSender call from the first argument and turns every failure into a printed
 * line, so demo can call it step after step without stopping. The helpers use the MCFJmsTemplate
 * bean directly on the queues: sendPing and forward put messages on a queue, and receiveText and
 * answerTo wait for selected ones. Every result goes through print, which unwraps the known JAXB
 * payloads into short text.
 */
package net.elrelia.mcf2.example;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.ObjectName;
import javax.xml.bind.JAXBElement;

import com.ixvoza.mcf2.ws.model.impl.ServiceRequestSoap;
import com.ixvoza.mcf2.ws.security.EndpointConfig;
import com.ixvoza.mcf2.ws.utils.ESBExceptionUtils;

import de.vodafone.esb.schema.common.basetypes_esb_001.ESBException;

import net.elrelia.mcf2.example.model.OrderService;
import net.elrelia.mcf2.example.model.OrderServiceInput;
import net.elrelia.mcf2.example.model.QuoteResponse;
import net.elrelia.mcf2.exception.internal.FatalServiceResponseException;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.monitoring.MonitoringAspect;
import net.elrelia.mcf2.model.impl.ServiceEventXml;
import net.elrelia.mcf2.model.impl.ServiceRequestJaxb;
import net.elrelia.mcf2.model.impl.ServiceRequestXml;
import net.elrelia.mcf2.sender.MessageSender;
import net.elrelia.mcf2.sender.MessageType;
import net.elrelia.mcf2.shortcut.ShortcutHandler;
import net.elrelia.mcf2.util.EpsmUtils;
import net.elrelia.mcf2.util.MCFJmsTemplate;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jms.core.MessageCreator;
import org.springframework.ws.soap.client.SoapFaultClientException;

/**
 * Starts the example context (embedded broker, endpoint, client) and sends what the arguments give:
 * <pre>
 *   sync|async|event|shortcut SERVICE VERSION XML   an XML request (orderService,001 is the JAXB service)
 *   soap|oneway SOAPACTION XML                      a SOAP request (quote, notify)
 *   ping                                            an sBusAliveService ping
 * </pre>
 * With no arguments it sends one of each kind and prints every answer.
 */
public class ExampleMain {

    /**
     * Shared by the JAXB and SOAP requests built here; ORDERS_PACKAGE is also the context path of
     * QuoteFallbackRegistry's marshaller.
     */
    static final String ORDERS_SCHEMA = "schema/example-orders.xsd";
    static final String ORDERS_PACKAGE = "net.elrelia.mcf2.example.model";

    public static void main(String[] args) throws Exception {
        // The context is closed in the finally block, so the broker and listeners it started are
        // shut down even when sending throws.
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("mcf2-example.xml");
        try {
            if (args.length > 0) {
                send(ctx, args);
            } else {
                demo(ctx);
            }
        } finally {
            ctx.close();
        }
    }

    /**
     * Argument positions depend on the kind: XML kinds read args[1..3] as service, version and
     * XML, soap and oneway read args[1] as SOAP action and args[2] as XML, and ping reads nothing
     * more. Too few arguments raise an ArrayIndexOutOfBoundsException inside the try, which the
     * last catch prints.
     */
    static void send(ClassPathXmlApplicationContext ctx, String[] args) throws Exception {
        MessageSender sender = ctx.getBean("messageSender", MessageSender.class);
        String kind = args[0];
        try {
            if ("ping".equals(kind)) {
                print("alive", ping(ctx));
            } else if ("soap".equals(kind) || "oneway".equals(kind)) {
                // soap and oneway build the same request; only the send call differs.
                ServiceRequestSoap<String> request = new ServiceRequestSoap<String>(args[2], ORDERS_SCHEMA, ORDERS_PACKAGE);
                request.setOperationName(args[1]);
                if ("oneway".equals(kind)) {
                    sender.sendOnewaySoapRequest(request);
                    print("oneway sent", args[1]);
                    // Only notify has a local operation whose queue can be polled; the poll waits
                    // up to 5 seconds and prints null if nothing arrived.
                    if ("notify".equals(args[1])) {
                        print("notify received", ctx.getBean(NotifyOperation.class).getReceived().poll(5, TimeUnit.SECONDS));
                    }
                } else {
                    print("soap answer", sender.sendSyncSoapRequest(request).getPayload());
                }
            } else {
                // Every kind not handled above lands here, so a kind such as "sync", or an
                // unrecognised one, ends in the synchronous call at the bottom.
                ServiceRequestXml request = new ServiceRequestXml(args[1], args[2], args[3]);
                // Gives the request the eventTo that OrderEndpointService checks before sending
                // its event.
                request.setEventTo("example");
                if ("shortcut".equals(kind)) {
                    // The handler is not kept here; demo clears it again with
                    // setShortcutHandler(null), so that later calls go through the broker.
                    new ShortcutHandler(Collections.singletonList(ctx));
                }
                if ("async".equals(kind)) {
                    // The returned message ID is what answerTo matches as the JMSCorrelationID of
                    // the reply.
                    String id = sender.sendAsyncRequest(request);
                    print("async sent", id);
                    print("async answer", answerTo(ctx, id));
                } else if ("event".equals(kind)) {
                    // The event is built fresh from the arguments rather than from the request
                    // above; the 500 ms sleep gives the listener time to handle it before the next
                    // step.
                    print("event sent", sender.sendEvent(new ServiceEventXml(args[1], args[2], args[3])));
                    Thread.sleep(500);
                } else {
                    print(kind + " answer", sender.sendSyncRequest(request).getPayload());
                }
            }
        } catch (FatalServiceResponseException ex) {
            // Prints the text of the fatal answer's JMS message where there is one, and its
            // payload otherwise.
            ServiceResponse<?> fatal = ex.getFatalServiceResponse();
            print("fatalServiceResponse", fatal.getIncomingMessage() == null ? fatal.getPayload()
                    : ((TextMessage) fatal.getIncomingMessage()).getText());
        } catch (SoapFaultClientException ex) {
            // getESBException gives null when the fault carries no ESBException detail; then only
            // the fault string is printed.
            ESBException detail = ESBExceptionUtils.getESBException(ex);
            print("SOAP fault", ex.getFaultStringOrReason() + (detail == null ? ""
                    : " [" + detail.getClass().getSimpleName() + " " + detail.getErrorDetails().getErrorCode()
                    + ": " + detail.getErrorDetails().getErrorMessage() + "]"));
        } catch (Exception ex) {
            // Any other failure is printed too, so one failing demo step does not end the
            // sequence.
            print("exception", ex);
        }
    }

    /**
     * The steps depend on their order: the shortcut handler installed at the shortcut step is
     * removed right after it so the retry step goes through the broker, and each queue read
     * follows the step that fills that queue.
     */
    static void demo(ClassPathXmlApplicationContext ctx) throws Exception {
        // No selector, so this reads whatever message is next on MCF.MONITOR.
        print("monitor", receiveText(ctx, "MCF.MONITOR", null));
        send(ctx, new String[] {"sync", "echoXml", "001", "<echo><text>hello mcf2</text></echo>"});
        // print reduces the JAXB answer to its confirmation text, e.g. "3 x apple for example".
        print("sync answer", ctx.getBean(MessageSender.class)
                .sendSyncRequest(new ServiceRequestJaxb(order("apple", 3), ORDERS_SCHEMA, ORDERS_PACKAGE)).getPayload());
        send(ctx, new String[] {"sync", "unknownService", "001", "<unknown/>"});
        try {
            ctx.getBean(MessageSender.class).sendSyncRequest(new ServiceRequestXml("orderService", "001", "<orderService><broken>"));
        } catch (FatalServiceResponseException ex) {
            Message fatal = ex.getFatalServiceResponse().getIncomingMessage();
            print("fatalServiceResponse", ((TextMessage) fatal).getText());
            // the SBUS hands a fatal answer to the requester's endpoint: orderService is a fatal service there
            forward(ctx, fatal, "MCF.SERVICE.IN");
            print("error queue", receiveText(ctx, "MCF.ERROR", null));
        }
        send(ctx, new String[] {"async", "echoXml", "001", "<echo><text>async call</text></echo>"});
        send(ctx, new String[] {"event", "echoXml", "001", "<event><text>something happened</text></event>"});
        // EchoXmlService throws DelayException(60000) for the delay marker, so the message is read
        // from MCF.DELAY straight away.
        send(ctx, new String[] {"event", "echoXml", "001", "<event><text>not yet</text><delay/></event>"});
        print("delay queue", receiveText(ctx, "MCF.DELAY", null));
        send(ctx, new String[] {"shortcut", "echoXml", "001", "<echo><text>no broker</text></echo>"});
        ctx.getBean("messageSender", MessageSender.class).setShortcutHandler(null);
        // EchoXmlService throws RetryException while SBUS_RequeueCount is missing or below 2, so
        // this answer only comes after two requeues; the monitor read then selects the alarm
        // status.
        send(ctx, new String[] {"async", "echoXml", "001", "<echo><text>retried twice</text><retry/></echo>"});
        print("monitor", receiveText(ctx, "MCF.MONITOR", "SBUS_INTERNAL_STATUS LIKE 'example: alarm%'"));
        // The crash marker makes every delivery fail; the backout directory is listed further down
        // to show where the message ended up.
        send(ctx, new String[] {"event", "echoXml", "001", "<event><text>poison</text><crash/></event>"});
        send(ctx, new String[] {"ping"});
        String quote = "<quoteRequest xmlns=\"http://elrelia.net/mcf2/example\"><item>pear</item><quantity>4</quantity></quoteRequest>";
        send(ctx, new String[] {"soap", "quote", quote});
        // An item of " " trims to empty, so QuoteOperation answers with the functional fault
        // EX-001, printed by send's SOAP fault catch.
        send(ctx, new String[] {"soap", "quote", quote.replace("pear", " ")});
        send(ctx, new String[] {"soap", "unknownAction", quote});
        // No operation is named "quote.v2"; it is served by QuoteFallbackRegistry because it
        // starts with "quote.".
        send(ctx, new String[] {"soap", "quote.v2", quote});
        // a fault that comes back as the answer to an endpoint goes to its FaultResponseHandler
        ServiceRequestSoap<String> faulty = new ServiceRequestSoap<String>(quote.replace("pear", " "), ORDERS_SCHEMA, ORDERS_PACKAGE);
        faulty.setOperationName("quote");
        faulty.setReplyTo("MCF.SERVICE.IN");
        ctx.getBean(MessageSender.class).sendOnewaySoapRequest(faulty);
        ESBException fault = ctx.getBean(FaultCollector.class).getFaults().poll(5, TimeUnit.SECONDS);
        print("fault answer", fault == null ? null : fault.getErrorDetails().getErrorCode());
        // Replaces the endpoint's secure-operation setting for quote before the next quote call is
        // sent.
        ctx.getBean(EndpointConfig.class).setSecureOperations(Collections.singletonMap("quote", "wrong"));
        send(ctx, new String[] {"soap", "quote", quote});
        send(ctx, new String[] {"oneway", "notify", "<notification xmlns=\"http://elrelia.net/mcf2/example\"><text>done</text></notification>"});
        print("backed out", Arrays.toString(new File("target/backout").list()));
        // Both attributes are read from the platform MBean server under this object name.
        ObjectName adapter = new ObjectName("mcf2:name=MCFMessageListenerAdapter");
        print("JMX MessageCounter", ManagementFactory.getPlatformMBeanServer().getAttribute(adapter, "MessageCounter"));
        print("JMX UsageDetails", ManagementFactory.getPlatformMBeanServer().getAttribute(adapter, "UsageDetailsPlain"));
        ctx.getBean(MonitoringAspect.class).sendStop(); // as when the context closes
        // Selects the stopped status that sendStop produced, skipping other monitor messages.
        print("monitor", receiveText(ctx, "MCF.MONITOR", "SBUS_INTERNAL_STATUS LIKE 'example: stopped%'"));
    }

    /** An orderService request as JAXB element, built the EPSM way (EpsmUtils). */
    public static JAXBElement<?> order(String item, int quantity) {
        // With item "apple" and quantity 3 and the originator set below, OrderEndpointService
        // confirms "3 x apple for example".
        OrderServiceInput input = new OrderServiceInput();
        input.setItem(item);
        input.setQuantity(BigInteger.valueOf(quantity));
        JAXBElement<? extends net.elrelia.epsm_basetypes_001.ProviderService> element =
                EpsmUtils.createEpsmJAXBElement(OrderService.class, input);
        element.getValue().setOriginator("example");
        return element;
    }

    static String ping(ClassPathXmlApplicationContext ctx) {
        sendPing(ctx);
        // Waits, up to the template's receive timeout, for the Pong answer on MCF.MONITOR.
        return receiveText(ctx, "MCF.MONITOR", "SBUS_INTERNAL_STATUS LIKE 'Pong%'");
    }

    /** An alive ping (JMSType Internal) to the endpoint, answered on MCF.MONITOR. */
    public static void sendPing(ApplicationContext ctx) {
        ctx.getBean(MCFJmsTemplate.class).send("MCF.SERVICE.IN", new MessageCreator() {
            public Message createMessage(Session session) throws JMSException {
                TextMessage ping = session.createTextMessage("<sBusAliveService/>");
                ping.setJMSType(MessageType.Internal.toString());
                ping.setJMSReplyTo(session.createQueue("MCF.MONITOR"));
                return ping;
            }
        });
    }

    /** Puts a received message on another queue, as the SBUS routes answers. */
    public static void forward(ApplicationContext ctx, final Message message, String queue) {
        ctx.getBean(MCFJmsTemplate.class).send(queue, new MessageCreator() {
            public Message createMessage(Session session) {
                // Sends the received message object itself rather than building a new one, so its
                // body and properties travel on.
                return message;
            }
        });
    }

    static Object answerTo(ClassPathXmlApplicationContext ctx, String messageId) {
        MCFJmsTemplate jmsTemplate = ctx.getBean(MCFJmsTemplate.class);
        // Picks only the reply correlated with the async request's message ID; a null result means
        // no reply arrived in time.
        ServiceResponse<?> answer = (ServiceResponse<?>) jmsTemplate.receiveSelectedAndConvert("MCF.CLIENT.REPLY",
                "JMSCorrelationID='" + messageId + "'");
        return answer == null ? null : answer.getPayload();
    }

    /** Text of the next message on the queue that the selector picks, null after the template's receive timeout. */
    public static String receiveText(ApplicationContext ctx, String queue, String selector) {
        try {
            // A null selector takes the next message on the queue.
            TextMessage message = (TextMessage) ctx.getBean(MCFJmsTemplate.class).receiveSelected(queue, selector);
            return message == null ? null : message.getText();
        } catch (JMSException ex) {
            // JMSException is checked, so it is wrapped to keep the helper's callers free of
            // throws clauses.
            throw new IllegalStateException(ex);
        }
    }

    static void print(String what, Object value) {
        // JAXB answers are unwrapped first, then known payloads are shortened; for example a
        // QuoteResponse for 4 items prints as "price 10.00".
        if (value instanceof JAXBElement) {
            value = ((JAXBElement<?>) value).getValue();
        }
        if (value instanceof OrderService) {
            value = ((OrderService) value).getOrderServiceOutput().getConfirmation();
        } else if (value instanceof QuoteResponse) {
            value = "price " + ((QuoteResponse) value).getPrice();
        }
        System.out.println("[" + what + "] " + value);
    }
}
