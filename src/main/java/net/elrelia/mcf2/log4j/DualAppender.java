/*
 * Console appender that writes WARN and higher events to standard error and passes lower levels to
 * the normal console output of the parent class. It formats through the same layout and follows
 * the same immediateFlush setting for both paths.
 */
package net.elrelia.mcf2.log4j;

import java.io.OutputStreamWriter;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Priority;
import org.apache.log4j.helpers.QuietWriter;
import org.apache.log4j.spi.LoggingEvent;

public class DualAppender extends ConsoleAppender {
    /**
     * Second writer, on System.err, built when the field is initialised with the errorHandler the
     * parent holds at that time.
     */
    protected QuietWriter qw2Err = new QuietWriter(new OutputStreamWriter(System.err), errorHandler);

    public DualAppender() {
        super();
    }

    public DualAppender(Layout layout) {
        super(layout);
    }

    public DualAppender(Layout layout, String target) {
        super(layout, target);
    }

    @Override
    protected void subAppend(LoggingEvent event) {
        // WARN_INT and above, meaning WARN, ERROR and FATAL, go to standard error.
        if (event.getLevel().toInt() >= Priority.WARN_INT) {
            this.qw2Err.write(this.layout.format(event));
            // When the layout does not render throwables itself, each stack-trace line is written
            // separately and followed by a line separator.
            if (layout.ignoresThrowable()) {
                String[] s = event.getThrowableStrRep();
                if (s != null) {
                    int len = s.length;
                    for (int i = 0; i < len; i++) {
                        this.qw2Err.write(s[i]);
                        this.qw2Err.write(Layout.LINE_SEP);
                    }
                }
            }
            // The flush on standard error follows the same immediateFlush flag as the main writer.
            if (this.immediateFlush) {
                this.qw2Err.flush();
            }
        } else {
            super.subAppend(event);
        }
    }
}
