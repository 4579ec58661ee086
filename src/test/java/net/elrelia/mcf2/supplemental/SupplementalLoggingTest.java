/*
 * Drives two real calls through the MessageSender bean and checks the lines they leave in captured
 * loggers and in the AppMon file, then checks that DualAppender splits output by level between
 * standard error and a writer. The first test reads only what the file gained during the test, and
 * it polls because the endpoint's exit line can arrive after the call returns.
 */
package net.elrelia.mcf2.supplemental;

import static net.elrelia.mcf2.ExampleContext.bean;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import net.elrelia.mcf2.ExampleContext.LogCapture;
import net.elrelia.mcf2.log4j.DualAppender;
import net.elrelia.mcf2.model.impl.ServiceRequestXml;
import net.elrelia.mcf2.sender.MessageSender;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Test;

import com.ixvoza.mcf2.ws.model.impl.ServiceRequestSoap;

/**
 * AppMon log (AppmonLogger, AppMonInfo, AdditionalLog4jConfiguration), TimingAspect, LoggingAspect,
 * ProductionLog and DualAppender.
 */
public class SupplementalLoggingTest {

    /**
     * (?s) lets .* span line breaks, so the pattern finds a quote entry with localhost_example and
     * trailing digits anywhere in the new AppMon text.
     */
    private static final String EXIT_LINE = "(?s).*;quote;9;.*;localhost_example;\\d+.*";

    @Test
    public void logsTimingProductionAndAppMonLinesOfACall() throws Exception {
        LogCapture timing = new LogCapture(TimingAspect.class.getName(), Level.INFO);
        LogCapture production = new LogCapture("production", Level.INFO);
        // Captured from DEBUG up, so call entries logged below INFO are kept too.
        LogCapture calls = new LogCapture(LoggingAspect.class.getName(), Level.DEBUG);
        ServiceRequestSoap<String> quote = new ServiceRequestSoap<String>("<quoteRequest xmlns=\"http://elrelia.net/mcf2/example\">"
                + "<item>plum</item><quantity>1</quantity></quoteRequest>", "schema/example-orders.xsd", "net.elrelia.mcf2.example.model");
        quote.setOperationName("quote");

        File appmonLog = new File("target/appmon.log");
        // File length before the calls; only bytes past this offset are read later, so lines from
        // earlier runs cannot satisfy the check.
        int appmonBefore = (int) appmonLog.length();
        bean(MessageSender.class).sendSyncRequest(new ServiceRequestXml("echoXml", "001", "<echo><text>t</text></echo>"));
        bean(MessageSender.class).sendSyncSoapRequest(quote);

        assertTrue(timing.text(), timing.text().matches(".*EchoXmlService.execute\\(\\) done in \\d+ ms.*"));
        assertTrue(production.text(), production.text().matches(".*\\d+ > echoXml,001 ID:.*"));
        assertTrue(calls.text(), calls.text().contains("MessageSender.sendSyncSoapRequest("));
        // the endpoint writes its exit line after the answer has left
        String appmon = "";
        // Polls at most 50 times at 100 ms, about five seconds, and stops early once the exit line
        // appears.
        for (int i = 0; i < 50 && !appmon.matches(EXIT_LINE); i++) {
            Thread.sleep(100);
            byte[] bytes = Files.readAllBytes(appmonLog.toPath());
            appmon = new String(bytes, appmonBefore, bytes.length - appmonBefore, Charset.forName("UTF-8"));
        }
        assertTrue(appmon, appmon.matches(EXIT_LINE));
    }

    @Test
    public void dualAppenderWritesWarningsToStderrAndTheRestToStdout() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errBytes, true));
        DualAppender appender;
        try {
            // Built while System.err points at the buffer, which is where the asserted warnings
            // end up; the finally restores the real stream even if construction throws.
            appender = new DualAppender(new PatternLayout("%p %m%n"));
        } finally {
            System.setErr(err);
        }
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        // Lines below WARN are written here, so the INFO text can be checked apart from the error
        // buffer.
        appender.setWriter(new java.io.OutputStreamWriter(outBytes));
        Logger logger = Logger.getLogger("dual.test");
        logger.setLevel(Level.INFO);
        logger.addAppender(appender);
        logger.warn("careful");
        logger.error("broken");
        logger.fatal("lost");
        logger.info("fine");

        // Exact equality also proves that INFO never reached stderr and that the layout ends each
        // event with one newline.
        assertTrue(errBytes.toString(), errBytes.toString().equals("WARN careful\nERROR broken\nFATAL lost\n"));
        assertTrue(outBytes.toString(), outBytes.toString().contains("INFO fine"));
        assertFalse(outBytes.toString().contains("careful"));
    }
}
