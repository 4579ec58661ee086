/*
 * Sends SOAP requests over JMS through the shared example context and checks answers, oneway
 * delivery, SOAP faults carrying an ESB exception detail, WS-security signing, the oneway URI
 * flag, reply timeouts and payload logging. Every test takes its beans from the one lazily started
 * context, so all tests share one broker, one client and one endpoint. Bean state a test changes,
 * such as the client's secure operations, is put back in a finally block so later tests see the
 * original setup. The private helpers build requests, build password maps, and turn a sync send
 * that must fail into its ESB exception.
 */
package com.ixvoza.mcf2.ws;

import static net.elrelia.mcf2.ExampleContext.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;

import net.elrelia.mcf2.ExampleContext.LogCapture;
import net.elrelia.mcf2.example.FaultCollector;
import net.elrelia.mcf2.example.NotifyOperation;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.sender.MessageSender;
import net.elrelia.mcf2.shortcut.ShortcutMessage;

import org.apache.log4j.Level;
import org.junit.Test;
import org.springframework.ws.soap.client.SoapFaultClientException;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.springframework.ws.transport.jms.McfJmsMessageSender;
import org.xml.sax.InputSource;

import com.ixvoza.mcf2.ws.model.impl.ServiceRequestSoap;
import com.ixvoza.mcf2.ws.security.EndpointConfig;
import com.ixvoza.mcf2.ws.security.WsSecurityManager;
import com.ixvoza.mcf2.ws.security.WsSecurityUtils;
import com.ixvoza.mcf2.ws.tools.OneWayMessageSender;
import com.ixvoza.mcf2.ws.utils.DocumentUtils;
import com.ixvoza.mcf2.ws.utils.ESBExceptionUtils;

import de.vodafone.esb.schema.common.basetypes_esb_001.ESBException;
import de.vodafone.esb.schema.common.basetypes_esb_001.FunctionalESBException;
import de.vodafone.esb.schema.common.basetypes_esb_001.TechnicalESBException;

/**
 * SOAP over JMS, from MessageSender through McfWebServiceTemplate and McfJmsMessageSender to
 * McfWebServiceMessageListener, MessageDispatcher, the endpoint mapping and SoapEndpointAdapter, and back.
 */
public class SoapOverJmsTest {

    /**
     * Format template whose %s is the item: String.format(QUOTE, "pear") asks for four pears,
     * while a blank item " " is what the tests below expect to come back as the functional fault
     * EX-001.
     */
    private static final String QUOTE = "<quoteRequest xmlns=\"http://elrelia.net/mcf2/example\"><item>%s</item><quantity>4</quantity></quoteRequest>";

    /**
     * Each JUnit test instance fetches the shared MessageSender, so only the first test pays for
     * starting the context.
     */
    private MessageSender sender = bean(MessageSender.class);

    /**
     * The payload is bound to the example schema and JAXB package, and the operation name is sent
     * as the SOAP action the endpoint dispatches on.
     */
    private static ServiceRequestSoap<String> request(String soapAction, String payload) {
        ServiceRequestSoap<String> request = new ServiceRequestSoap<String>(payload, "schema/example-orders.xsd",
                "net.elrelia.mcf2.example.model");
        request.setOperationName(soapAction);
        return request;
    }

    @Test
    public void answersASoapRequestByItsSoapActionAndAFallbackAction() throws Exception {
        // The direct action must be answered with a price element whose text is 10.00.
        ServiceResponse<?> answer = sender.sendSyncSoapRequest(request("quote", String.format(QUOTE, "pear")));
        assertTrue(String.valueOf(answer.getPayload()), String.valueOf(answer.getPayload()).contains(">10.00</"));

        // The test expects the v2 action to reach the same operation and therefore the same price.
        ServiceResponse<?> fallback = sender.sendSyncSoapRequest(request("quote.v2", String.format(QUOTE, "pear")));
        assertTrue(String.valueOf(fallback.getPayload()), String.valueOf(fallback.getPayload()).contains(">10.00</"));
    }

    @Test
    public void deliversAOnewayRequestWithoutWaiting() throws Exception {
        // The send is timed because a oneway request waits for no answer and must return well
        // within five seconds.
        long start = System.currentTimeMillis();
        sender.sendOnewaySoapRequest(request("notify", "<notification xmlns=\"http://elrelia.net/mcf2/example\"><text>hi</text></notification>"));
        assertTrue(System.currentTimeMillis() - start < 5000);

        // Delivery is checked on its own: poll waits up to five seconds and returns null if
        // nothing arrived, which fails the assert.
        assertEquals("hi", bean(NotifyOperation.class).getReceived().poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void turnsExceptionsIntoSoapFaultsWithAnEsbExceptionDetail() throws Exception {
        // The blank item must produce a functional exception with the example's own error code.
        ESBException functional = fault(request("quote", String.format(QUOTE, " ")));
        assertTrue(functional instanceof FunctionalESBException);
        assertEquals("EX-001", functional.getErrorDetails().getErrorCode());

        // An action the endpoint does not know must produce a technical exception, not a
        // functional one.
        ESBException unknown = fault(request("nothing", String.format(QUOTE, "pear")));
        assertTrue(unknown instanceof TechnicalESBException);
        assertEquals("MCF-SOAP-ACTION-UNKNOWN", unknown.getErrorDetails().getErrorCode());

        // A fault built by hand with no detail element; getESBException must then return null
        // instead of throwing.
        SoapMessage noDetail = (SoapMessage) bean(SaajSoapMessageFactory.class).createWebServiceMessage();
        noDetail.getSoapBody().addServerOrReceiverFault("no detail", Locale.ENGLISH);
        assertNull(ESBExceptionUtils.getESBException(new SoapFaultClientException(noDetail)));
    }

    @Test
    public void handsAFaultThatComesBackAsAnswerToTheFaultResponseHandler() throws Exception {
        ServiceRequestSoap<String> request = request("quote", String.format(QUOTE, " "));
        // With the reply-to pointing at the service input queue, the endpoint's fault comes back
        // to the endpoint as a message, where FaultCollector is expected to receive it.
        request.setReplyTo("MCF.SERVICE.IN");
        sender.sendOnewaySoapRequest(request);

        ESBException fault = bean(FaultCollector.class).getFaults().poll(5, TimeUnit.SECONDS);
        assertEquals("EX-001", fault.getErrorDetails().getErrorCode());

        // The payload is itself a SOAP 1.2 Fault whose detail holds only text; the test expects it
        // among the faults without detail, as the raw TextMessage.
        sender.sendOnewaySoapRequest(request("notify", "<env:Fault xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<env:Code><env:Value>env:Receiver</env:Value></env:Code><env:Reason><env:Text xml:lang=\"en\">bare</env:Text></env:Reason>"
                + "<env:Detail>only text</env:Detail></env:Fault>"));
        TextMessage bare = bean(FaultCollector.class).getFaultsWithoutDetail().poll(5, TimeUnit.SECONDS);
        // bare != null is tested first, so a poll timeout fails the assert instead of throwing
        // NullPointerException.
        assertTrue(String.valueOf(bare), bare != null && bare.getText().contains("only text"));
    }

    @Test
    public void refusesARequestSignedWithAWrongPassword() throws Exception {
        EndpointConfig client = bean(EndpointConfig.class);
        // The client now signs both actions with a password the endpoint does not hold, so each
        // call must be refused.
        client.setSecureOperations(passwords("wrong"));
        try {
            ESBException refused = fault(request("quote", String.format(QUOTE, "pear")));
            assertEquals("MCF-AUTHORIZATION-FAILURE", refused.getErrorDetails().getErrorCode());
            // the fallback action is checked as well
            ESBException fallback = fault(request("quote.v2", String.format(QUOTE, "pear")));
            assertEquals("MCF-AUTHORIZATION-FAILURE", fallback.getErrorDetails().getErrorCode());
        } finally {
            // Restoring the passwords matters because the context is shared: without this every
            // later secure call would be refused too.
            client.setSecureOperations(passwords("secret"));
        }

        ShortcutMessage message = new ShortcutMessage();
        // Checked three times in a row: the right password passes, the wrong one fails, and the
        // right one then fails as well because the nonce was already used.
        WsSecurityUtils.signMessage("exampleClient", "secret", message);
        assertTrue(WsSecurityUtils.checkSigning("secret", message));
        assertFalse(WsSecurityUtils.checkSigning("wrong", message));
        assertFalse("replayed", WsSecurityUtils.checkSigning("secret", message));

        // Nonce and digest are correct, but the timestamp lies far in the past, so the check must
        // fail on age alone.
        String nonce = WsSecurityUtils.createNonce();
        message.setStringProperty("SBUS_AUTH_NONCE", nonce);
        message.setStringProperty("SBUS_AUTH_TIMESTAMP", "2020-01-01T00:00:00.000Z");
        message.setStringProperty("SBUS_AUTH_DIGEST", WsSecurityUtils.doPasswordDigest(nonce, "2020-01-01T00:00:00.000Z", "secret"));
        assertFalse("out of date", WsSecurityUtils.checkSigning("secret", message));

        // a client whose endpoint has no secure operations signs nothing
        WsSecurityManager plain = new WsSecurityManager();
        plain.setEndpointConfig(new EndpointConfig("plainClient"));
        assertFalse(plain.isSecureOperation("quote"));
    }

    /**
     * Both the direct and the fallback action get the same password, so the fallback check runs
     * with the same wrong password.
     */
    private static Map<String, String> passwords(String password) {
        Map<String, String> passwords = new HashMap<String, String>();
        passwords.put("quote", password);
        passwords.put("quote.v2", password);
        return passwords;
    }

    /**
     * The AssertionError is thrown outside the catch, so a send that returns normally fails the
     * test; a fault without an ESB detail yields null.
     */
    private ESBException fault(ServiceRequestSoap<String> request) throws Exception {
        try {
            sender.sendSyncSoapRequest(request);
            throw new AssertionError("no SOAP fault");
        } catch (SoapFaultClientException ex) {
            return ESBExceptionUtils.getESBException(ex);
        }
    }

    @Test
    public void readsTheOnewayFlagFromTheJmsUri() throws Exception {
        // The group captures the digits after oneway=. The first URI holds a literal "&amp;", so
        // its query is "timeout=5&amp;oneway=1" and the pattern still finds 1; without the flag
        // the default 0 is returned.
        Pattern oneway = Pattern.compile("oneway=(\\d+)");
        assertEquals(1, McfJmsMessageSender.getIntParameter(oneway, new URI("jms:Q?timeout=5&amp;oneway=1"), 0));
        assertEquals(0, McfJmsMessageSender.getIntParameter(oneway, new URI("jms:Q?timeout=5"), 0));

        // The asserts fix the rule: only a jms URI with oneway=1 is supported, while oneway=0 and
        // an http URI carrying the same flag are refused.
        McfJmsMessageSender jms = new McfJmsMessageSender();
        OneWayMessageSender sender = new OneWayMessageSender(jms);
        assertTrue(sender.supports(new URI("jms:Q?oneway=1")));
        assertFalse(sender.supports(new URI("jms:Q?oneway=0")));
        assertFalse(sender.supports(new URI("http://localhost/?oneway=1")));
    }

    @Test
    public void timesOutASyncSoapRequestThatNobodyAnswers() throws Exception {
        // A sender wired by hand to a queue no listener reads; with a 300 ms timeout the sync send
        // must throw TimeoutException rather than return.
        MessageSender nowhere = new MessageSender();
        nowhere.setWebServiceTemplate(bean(com.ixvoza.mcf2.ws.tools.McfWebServiceTemplate.class));
        nowhere.setOutQueueName("MCF.NOBODY.LISTENS");
        nowhere.setInQueueName("MCF.CLIENT.REPLY");
        try {
            nowhere.sendSyncSoapRequest(request("quote", String.format(QUOTE, "pear")), 300);
            fail("answer from nowhere");
        } catch (net.elrelia.mcf2.exception.internal.TimeoutException expected) {
        }
    }

    @Test
    public void logsHeadersAndPayloadsOnBothSides() throws Exception {
        // Each capture lowers its logger to DEBUG and attaches itself in its constructor, so
        // recording starts before the send.
        LogCapture client = new LogCapture("com.ixvoza.mcf2.ws.interceptor.PayloadLoggingClientInterceptor", Level.DEBUG);
        LogCapture endpoint = new LogCapture("com.ixvoza.mcf2.ws.interceptor.PayloadLoggingEndpointInterceptor", Level.DEBUG);
        LogCapture headers = new LogCapture("com.ixvoza.mcf2.ws.interceptor.HeaderLoggingEndpointInterceptor", Level.DEBUG);

        sender.sendSyncSoapRequest(request("quote", String.format(QUOTE, "logged")));

        // The client interceptor must log both the request and the response payload; the endpoint
        // side logs the request and the header interceptor logs the RequestHeader.
        assertTrue(client.text(), client.text().contains("<item>logged</item>") && client.text().contains("quoteResponse"));
        assertTrue(endpoint.text(), endpoint.text().contains("<item>logged</item>"));
        assertTrue(headers.text(), headers.text().contains("RequestHeader"));

        // convertSource is checked on a parsed DOM source so that the whole element, not just its
        // text, appears in the output.
        DOMSource document = new DOMSource(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<logged>whole</logged>"))));
        assertTrue(DocumentUtils.convertSource(document).contains("<logged>whole</logged>"));
    }
}
