package net.elrelia.mcf2.example;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.JMSException;

import net.elrelia.mcf2.exception.DelayException;
import net.elrelia.mcf2.exception.RetryException;
import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.sender.MessageType;
import net.elrelia.mcf2.service.EndpointService;
import net.elrelia.mcf2.service.Service;
import net.elrelia.mcf2.supplemental.Timer;
import net.elrelia.mcf2.util.UnitTestException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Example raw XML service "echoXml,001": answers &lt;text&gt;...&lt;/text&gt; with the text upper-cased and
 * reversed. A request marked &lt;retry/&gt; throws RetryException until it was requeued twice; one marked &lt;crash/&gt;
 * fails every delivery until MCFListener backs it out, one marked &lt;delay/&gt; is put on the delay queue for a minute.
 * Events are logged and kept.
 */
@EndpointService(serviceName = "echoXml,001", schema = "", context = "")
@SuppressWarnings("deprecation")
public class EchoXmlService implements Service {

    private static final Log log = LogFactory.getLog(EchoXmlService.class);

    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    @Timer
    public ServiceResponse<?> execute(ServiceObjectEndpoint<?> serviceObject) {
        String xml = serviceObject.getXml();
        String requeueCount = serviceObject.getMessageProperty("SBUS_RequeueCount");
        // The SBUS_RequeueCount property is absent on the first delivery, and that counts as zero.
        // A retry-marked request therefore fails while the count is unset, 0 or 1, and gets
        // through on the third delivery, when the count is 2. A value that is not a number throws
        // NumberFormatException here. This check runs before the delay and crash checks.
        if (xml.contains("<retry/>") && (requeueCount == null || Integer.parseInt(requeueCount) < 2)) {
            throw new RetryException("marked for retry, requeued " + requeueCount + " times");
        }
        if (xml.contains("<delay/>")) {
            // 60000 ms is the one minute the message waits on the delay queue.
            throw new DelayException(60000);
        }
        if (xml.contains("<crash/>")) {
            throw new UnitTestException();
        }
        // (?s) lets . match line breaks. The greedy leading .* picks the last <text> element.
        // Where there is no <text> element, replaceAll leaves the input unchanged, so the whole
        // XML is echoed.
        String text = StringEscapeUtils.unescapeXml(xml.replaceAll("(?s).*<text>(.*)</text>.*", "$1"));
        try {
            // Events get no answer. Their text is only logged and queued for getEvents.
            if (MessageType.Event.toString().equals(serviceObject.getIncomingMessage().getJMSType())) {
                log.info("event received: " + text);
                events.add(text);
                return null;
            }
        } catch (JMSException ex) {
            throw new IllegalStateException(ex);
        }
        // The text is escaped after reversing so that entities stay readable. Example: "hello
        // mcf2" becomes "2FCM OLLEH".
        String answer = StringEscapeUtils.escapeXml10(new StringBuilder(text.toUpperCase()).reverse().toString());
        return serviceObject.createResponse("echoXml", "001", "<echo><text>" + answer + "</text></echo>");
    }

    public BlockingQueue<String> getEvents() {
        return events;
    }
}
