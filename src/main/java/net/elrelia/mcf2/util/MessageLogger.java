/*
 * Contract for recording JMS messages: writing one, optionally with a prefix or to a chosen
 * directory and file, reading an XML file as text, and logging a message at a named stage.
 */
package net.elrelia.mcf2.util;

import java.io.File;
import java.io.IOException;

import javax.jms.Message;

import org.apache.commons.logging.Log;

/**
 * Message logger interface
 */
public
interface MessageLogger {

    void write(Message message);

    void write(Message message, final String prefix);

    void write(Message message, String directory, String filename);

    String readXmlFile(File file) throws IOException;

    void log(String stage, Log log, Message message);
}
