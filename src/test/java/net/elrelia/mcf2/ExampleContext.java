/*
 * Keeps one Spring application context for the whole test JVM, built from mcf2-example.xml on the
 * first call to get and not closed here. Every test class therefore shares the same broker,
 * endpoint and client beans and sees any state earlier tests left behind. bean and receiveText
 * delegate to that context, and LogCapture is a log4j appender that records the rendered messages
 * of one logger.
 */
package net.elrelia.mcf2;

import java.util.ArrayList;
import java.util.List;

import net.elrelia.mcf2.example.ExampleMain;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Test helper: the example's application context (embedded broker, endpoint, client), started once for all tests.
 */
public final class ExampleContext {

    /**
     * Null until the first get; because get is synchronized, concurrent first calls still create
     * only one context.
     */
    private static ClassPathXmlApplicationContext context;

    private ExampleContext() {
    }

    public static synchronized ClassPathXmlApplicationContext get() {
        if (context == null) {
            context = new ClassPathXmlApplicationContext("mcf2-example.xml");
        }
        return context;
    }

    /**
     * Lookup by type, so the context must hold exactly one bean of that type or Spring throws.
     */
    public static <T> T bean(Class<T> type) {
        return get().getBean(type);
    }

    public static String receiveText(String queue, String selector) {
        return ExampleMain.receiveText(get(), queue, selector);
    }

    /** Collects what the named logger writes at the given level or above while it is attached. */
    public static class LogCapture extends AppenderSkeleton {
        /**
         * Messages in arrival order; append and text synchronize on the capture, so logging
         * threads and the test do not interleave.
         */
        public final List<String> lines = new ArrayList<String>();

        public LogCapture(String loggerName, Level level) {
            Logger logger = Logger.getLogger(loggerName);
            logger.setLevel(level);
            logger.addAppender(this);
        }

        protected synchronized void append(LoggingEvent event) {
            lines.add(event.getRenderedMessage());
        }

        public synchronized String text() {
            // List.toString gives "[first, second]", which the tests search for substrings.
            return lines.toString();
        }

        public void close() {
        }

        /**
         * No layout is needed because append reads the rendered message directly.
         */
        public boolean requiresLayout() {
            return false;
        }
    }
}
