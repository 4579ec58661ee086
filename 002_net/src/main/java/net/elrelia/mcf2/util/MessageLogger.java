package net.elrelia.mcf2.util;

import javax.jms.Message;

import org.apache.commons.logging.Log;

/**
 * Message logger interface
 */
public
interface MessageLogger {

    void write(Message message);

    void write(Message message, final String prefix);

    void log(String stage, Log log, Message message);
}
