/*
 * Renders a JMS message as text in header, property and body sections, and either passes it to a
 * caller-supplied logger at debug level or writes it to a file. It can also read an XML file back
 * while dropping any lines before the XML declaration. log() and the file writers share the
 * private builders getMessageHeader, getMessageProperties and getTimestamp. Those builders read
 * the instance field lineSep for every separator. The boolean fields, set through the setters,
 * pick the header fields, and for log() also the sections. log() itself rewrites lineSep when
 * singleLine is set.
 */
package net.elrelia.mcf2.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dieser Logger schreibt JMS-Nachrichten strukturiert in ein Log oder eine Datei (Header, Eigenschaften,
 * Nutzdaten). Die Nachrichtenklasse wird in Abhängigkeit vom Objekttyp ausgegeben.
 */
public class MessageLoggerImpl implements MessageLogger {

  /**
   * Receives this class's own JMS and file failures; the rendered messages go to the Log passed
   * into log().
   */
  private static final Log log = LogFactory.getLog(MessageLoggerImpl.class);
  
  /**
   * When true, log() replaces lineSep with ", " so header fields and properties run on one line.
   */
  private boolean singleLine = false;
  private boolean includeHeader = true;
  private boolean includeHeaderMessageClass = true;
  private boolean includeHeaderJMSType = true;
  private boolean includeHeaderJMSDeliveryMode = true;
  private boolean includeHeaderJMSPriority = true;
  private boolean includeHeaderJMSExpiration = true;
  private boolean includeHeaderJMSMessageID = true;
  private boolean includeHeaderJMSTimestamp = true;
  private boolean includeHeaderJMSCorrelationID = true;
  private boolean includeHeaderJMSDestination = true;
  private boolean includeHeaderJMSReplyTo = true;
  private boolean includeHeaderJMSRedelivered = true;
  private boolean includeProperties = true;
  private boolean includeBody = true;
  /**
   * Upper bound on the TextMessage body characters that log() emits; write() does not read it.
   */
  private int maxBodyLength = 0;
  /**
   * Plain platform line break, added before each section heading in multi-line mode.
   */
  private String systemLineSep = System.getProperty("line.separator");
  /**
   * Put before every header field and property; the two trailing spaces indent those lines under
   * their heading.
   */
  private String lineSep = System.getProperty("line.separator") + "  ";

  @Override
  public void log(String description, Log loggerForMessage, Message message) {

    // StringBuilder ist i.A. bei vielen Anhänge-Operationen besser
    StringBuilder logText = new StringBuilder(1000);
    
    // Assigns the shared field, so the helpers below and every later call on this instance,
    // write() included, use ", " until setLineSep sets another value.
    if (singleLine) {
      lineSep = ", ";
    }

    // In multi-line mode each section starts with lineSep and then an extra break, giving an
    // indented line before the heading.
    if (includeHeader) {
      logText.append(lineSep);
      if (!singleLine) logText.append(systemLineSep);
      // getTimestamp yields "from " plus the send time with an English weekday, or "" if the
      // timestamp cannot be read.
      logText.append("# Header: " + getTimestamp(message));
      logText.append(getMessageHeader(message));
    }

    if (includeProperties) {
      logText.append(lineSep);
      if (!singleLine) logText.append(systemLineSep);
      logText.append("# Properties: ");  // die Leerzeichen an dieser Stelle sorgen fuer die bessere Lesbarkeit
      logText.append(getMessageProperties(message));
    }

    // The header and property helpers catch their own JMSException, so a failure here drops only
    // the rest of the body and the text gathered so far is still logged below.
    try {
			if (includeBody) {
				logText.append(lineSep);
			  if (!singleLine) logText.append(systemLineSep);
        if (message instanceof TextMessage) {
					logText.append("# Body: ");
					// Single-line mode separates the heading from the text with lineSep (", " at
					// this point); multi-line mode puts the text on its own line.
					if (singleLine) {
						logText.append(lineSep);
					} else {
					  logText.append(systemLineSep);
					}
					// maxBodyLength 0 bedeutet: Body wird nicht gekürzt
					if (maxBodyLength == 0 || ((TextMessage) message).getText() == null) {
						// A null text is appended as the word "null".
						logText.append(((TextMessage) message).getText());					
					} else {
						// Example: maxBodyLength 5 and text "abcdefgh" give "abcde"; text "abc" is
						// kept whole.
						int len = ((TextMessage) message).getText().length();
						if (len > maxBodyLength) {
							logText.append(((TextMessage) message).getText().substring(0, maxBodyLength));
						} else {
							logText.append(((TextMessage) message).getText());
						}
					}
					// Two breaks end the body, leaving a blank line after it.
					if (!singleLine) {
					  logText.append(systemLineSep);
					  logText.append(systemLineSep);
					}
				} else {
          // Other message types get only this notice, never their content.
          logText.append("# Message body is not of type TextMessage. Body is not logged.");
          if (!singleLine) logText.append(systemLineSep);
				}
			}
    } catch (JMSException ex) {
      log.warn("Failed to process message", ex);
    }

    // The record is one debug entry, so nothing appears unless loggerForMessage has debug enabled.
    loggerForMessage.debug(description + " [MessageLogger] " + logText.toString());
  }

  @Override
  public void write(Message message) {
    // A null directory makes createFileWriter use the current working directory.
    write(message, null);
  }

  @Override
  public void write(Message message, String directory) {
		// Preset so the warning below still names something if reading the ID fails.
		String filename = "-";
		try {
      // Example: ID "ID:abc/1" becomes file name "ID_abc_1"; a message without an ID gets
      // "unsent-" plus the current epoch milliseconds.
      String messageId = message.getJMSMessageID();
      filename = 
          (messageId != null ? messageId : "unsent-" + System.currentTimeMillis())
          .replace(':', '_')
          .replace('\\', '_')
          .replace('/', '_');
      write(message, directory, filename);
    } catch (JMSException ex) {
      log.warn("Failed to write to file \"" + filename + "\"", ex);
		}
	}

  @Override
	public void write(Message message, String directory, String filename) {
    BufferedWriter writer = null;
    try {
			// FileWriter replaces any existing file of that name and uses the platform default
			// encoding.
			writer = new BufferedWriter(createFileWriter(directory, filename));
			// Sections use "\n" whatever the platform; includeHeader, includeProperties and
			// includeBody are not read here, but the per-field header flags are.
			writer.write("# Header" + getTimestamp(message));
			writer.write(getMessageHeader(message));
			writer.write("\n# Properties");
			writer.write(getMessageProperties(message));
			if (message instanceof TextMessage) {
				String body = ((TextMessage) message).getText();
				if (body != null) {
					writer.write("\n# Body\n");
					writer.write(body);
				} else {
					writer.write("\n# Body\n");
					writer.write("# Message body is null");				
				}
			} else {
				writer.write("\n# Body\n");
				writer.write("# Message body is not of type TextMessage; body is not logged");
			}
		} catch (IOException ex) {
			log.warn("Failed to write to file", ex);
		} catch (JMSException ex) {
      log.warn("Failed to process message", ex);
		} finally {
			// writer stays null if opening failed; close() also flushes the buffer.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ex) {
					log.warn("Failed to write to file", ex);
				}
			}
		}
	}

  /**
   * liest XML aus Datei und gibt es als String zurück
   */
  @Override
  public String readXmlFile(File file) throws IOException {

    BufferedReader reader = null;

    try {

      // The "<?xml" line itself is kept; example: lines "status", "<?xml version=\"1.0\"?>",
      // "<a/>" give "<?xml version=\"1.0\"?><a/>".
      boolean isHeader = true;
      StringBuilder xml = new StringBuilder();
      reader = new BufferedReader(new FileReader(file));

      for (;;) {
        String line = reader.readLine();
        if (line == null) {
          break;
        }
        // Alle Zeilen vor der Zeile, die mit "<?xml" beginnt, gehören zur Kopfzeile
        if (isHeader && line.trim().startsWith("<?xml")) {
          isHeader = false;
        }
        // keine Kopfzeile in das Ergebnis aufnehmen
        if (!isHeader) {
          // readLine strips line breaks, so lines are joined with no separator; a file with no
          // "<?xml" line yields "".
          xml.append(line);
        }
      }
      return xml.toString();

    } catch (FileNotFoundException ex) {
      log.debug("response file not found", ex);
      // Logged at debug level and rethrown, so the caller still receives the exception.
      throw ex;
    } catch (IOException ex) {
      log.debug("problem reading response file", ex);
      throw ex;
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ex) {
          log.debug("problem closing response file reader", ex);
          throw ex;
        }
      }
    }
  }

	/**
   * Baut den Header-Text der Nachricht auf. Wenn die JMS-Expiration 0 ergibt, ist sie nicht gesetzt.
	 */
	private String getMessageHeader(Message message) {
		StringBuilder sb = new StringBuilder(500);
		// A JMSException from any getter ends the header at that point; fields already appended
		// are kept.
		try {
      // Read once because both the timestamp line and the TTL calculation need it.
      long timestamp = message.getJMSTimestamp();
			if (includeHeaderMessageClass) {
        sb.append(lineSep);
        sb.append("JMS_MessageClass = ");
        // Simple name of the message object's runtime class.
        sb.append(addQuotes(message.getClass().getSimpleName()));				
			}
			if (includeHeaderJMSType) {
        sb.append(lineSep);
        sb.append("JMSType          = ");
        sb.append(addQuotes(message.getJMSType()));
			}
			if (includeHeaderJMSDeliveryMode) {
        sb.append(lineSep);
				sb.append("JMSDeliveryMode  = ");
				// Raw int from the JMS API: 1 is non-persistent, 2 persistent.
				sb.append(message.getJMSDeliveryMode());
			}
			if (includeHeaderJMSPriority) {
        sb.append(lineSep);
				sb.append("JMSPriority      = ");
				sb.append(message.getJMSPriority());
			}
			if (includeHeaderJMSMessageID) {
        sb.append(lineSep);
        sb.append("JMSMessageID     = ");
        sb.append(addQuotes(message.getJMSMessageID()));
			}
			if (includeHeaderJMSTimestamp) {
        sb.append(lineSep);
        sb.append("JMSTimestamp     = ");
        // Formatted in the JVM default time zone, then the raw epoch milliseconds in parentheses.
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(timestamp)));
        sb.append(" (");
        sb.append(timestamp);
        sb.append(")");
      }
			if (includeHeaderJMSExpiration) {
        long expiration = message.getJMSExpiration();
        sb.append(lineSep);
				if (expiration == 0) {
          // Laut JMS bedeutet Expiration "0": die Nachricht läuft nie ab
          sb.append("JMSExpiration    = 0");
				} else {
          sb.append("JMSExpiration    = ");
          sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(expiration)));
          sb.append(" (");
          sb.append(expiration);
          sb.append(")");
				}
        sb.append(lineSep);
        // Example: timestamp 1000 and expiration 6000 give "5000 ms"; if either is 0, TTL is
        // reported as forever with value 0.
        if (expiration == 0 || timestamp == 0) {
          sb.append("# TimeToLive/TTL = forever (calculated)");
          sb.append(lineSep);
          sb.append("# Pseudo-Property:");
          sb.append(lineSep);
          sb.append("JMS_TimeToLive   = 0");
        } else {
          sb.append("# TimeToLive/TTL = ");
          sb.append(expiration - timestamp);
          sb.append(" ms (calculated)");
          sb.append(lineSep);
          sb.append("# Pseudo-Property:");
          sb.append(lineSep);
          sb.append("JMS_TimeToLive   = ");
          sb.append(expiration - timestamp);
        }
			}
			if (includeHeaderJMSCorrelationID) {
        sb.append(lineSep);
        sb.append("JMSCorrelationID = ");
        sb.append(addQuotes(message.getJMSCorrelationID()));
			}
			if (includeHeaderJMSDestination) {
        sb.append(lineSep);
        sb.append("JMSDestination   = ");
        // Destination and reply-to appear via their toString, whose form depends on the provider.
        sb.append(addQuotes(message.getJMSDestination()));
			}
			if (includeHeaderJMSReplyTo) {
        sb.append(lineSep);
        sb.append("JMSReplyTo       = ");
        sb.append(addQuotes(message.getJMSReplyTo()));
			}
			if (includeHeaderJMSRedelivered) {
        sb.append(lineSep);
				sb.append("JMSRedelivered   = ");
				sb.append(message.getJMSRedelivered());
			}
		} catch (JMSException ex) {
			log.warn("Failed to process message", ex);
		}
		return sb.toString();
	}

  /**
   * null is returned unquoted, so a missing value differs from a string "null", which prints as
   * "\"null\"".
   */
  private String addQuotes(Object o) {
    if (o == null) {
      return "null";
    }
    return "\"" + o.toString() + "\"";
  }
  
  /**
	 * Message-Properties mit Typ und Wert.
	 * Strings werden in Anführungszeichen gesetzt.
	 */
	private String getMessageProperties(Message message) {
		StringBuilder sb = new StringBuilder(500);
		try {
			// Each property gives key padded to 22, " = ", type padded to 10, value; e.g. key
			// "count" holding Integer 3 gives "count" plus 17 spaces, then " = (Integer) 3".
			Enumeration<?> propertyNames = message.getPropertyNames();
			while (propertyNames.hasMoreElements()) {
				String type = "";
				String val = "null";
				String key = propertyNames.nextElement().toString();
				Object property = message.getObjectProperty(key);
				if (property != null) {
					type = "(" + property.getClass().getSimpleName() + ") ";
					if (property instanceof String) {
            val = addQuotes(property);
					} else {
						val = property.toString();
					}
				}
				sb.append(lineSep);
				sb.append(String.format("%1$-22s = %2$-10s%3$s", key, type, val));
			}
		} catch (JMSException ex) {
			log.warn("Failed to process message", ex);
		}
		return sb.toString();
	}

	private String getTimestamp(Message message) {
		try {
			// Locale.US keeps the weekday abbreviation English whatever the JVM locale; the time
			// zone is the JVM default.
			return "from " + 
					new SimpleDateFormat("EE yyyy-MM-dd HH:mm:ss,SSS", Locale.US).format(new Date(message.getJMSTimestamp()));
		} catch (JMSException ex) {
			log.warn("Failed to process message", ex);
			return "";
		}
	}

	/**
	 * Ist das Verzeichnis null oder leer, landet die Datei im aktuellen
	 * Arbeitsverzeichnis. Existiert das angegebene Verzeichnis noch nicht,
	 * wird es angelegt; schlägt das fehl, wird die Datei ebenfalls im
	 * aktuellen Arbeitsverzeichnis angelegt.
	 */
	private FileWriter createFileWriter(String directoryname, String filename) throws IOException {
		FileWriter fileWriter = null;
		// Whitespace-only names count as absent.
		if (directoryname != null && directoryname.trim().length() != 0) {
			File directory = new File(directoryname);
			if (!directory.exists()) {
				// mkdir creates only the last path element; if a parent is missing it returns
				// false and the file goes to the working directory.
				boolean created = directory.mkdir();
				if (created) {
					fileWriter = new FileWriter(directoryname + "/" + filename);
				} else {
					fileWriter = new FileWriter(filename);
				}
			} else {
				// If the path exists but is not a directory, opening fails with an IOException
				// that write() logs.
				fileWriter = new FileWriter(directoryname + "/" + filename);
			}
		} else {
			fileWriter = new FileWriter(filename);
		}

		return fileWriter;		
	}

  /**
   * Takes effect at the next log() call, which then overwrites lineSep.
   */
  public void setSingleLine(boolean singleLine) {
    this.singleLine = singleLine;
  }

  public void setIncludeBody(boolean includeBody) {
    this.includeBody = includeBody;
  }
  
  public void setIncludeHeader(boolean includeHeader) {
    this.includeHeader = includeHeader;
  }
  
  public void setIncludeProperties(boolean includeProperties) {
    this.includeProperties = includeProperties;
  }
  
  public void setIncludeHeaderJMSCorrelationID(boolean includeHeaderJMSCorrelationID) {
    this.includeHeaderJMSCorrelationID = includeHeaderJMSCorrelationID;
  }

  public void setIncludeHeaderJMSDeliveryMode(boolean includeHeaderJMSDeliveryMode) {
    this.includeHeaderJMSDeliveryMode = includeHeaderJMSDeliveryMode;
  }

  public void setIncludeHeaderJMSDestination(boolean includeHeaderJMSDestination) {
    this.includeHeaderJMSDestination = includeHeaderJMSDestination;
  }

  public void setIncludeHeaderJMSExpiration(boolean includeHeaderJMSExpiration) {
    this.includeHeaderJMSExpiration = includeHeaderJMSExpiration;
  }

  public void setIncludeHeaderJMSMessageID(boolean includeHeaderJMSMessageID) {
    this.includeHeaderJMSMessageID = includeHeaderJMSMessageID;
  }

  public void setIncludeHeaderJMSPriority(boolean includeHeaderJMSPriority) {
    this.includeHeaderJMSPriority = includeHeaderJMSPriority;
  }

  public void setIncludeHeaderJMSRedelivered(boolean includeHeaderJMSRedelivered) {
    this.includeHeaderJMSRedelivered = includeHeaderJMSRedelivered;
  }

  public void setIncludeHeaderJMSReplyTo(boolean includeHeaderJMSReplyTo) {
    this.includeHeaderJMSReplyTo = includeHeaderJMSReplyTo;
  }

  public void setIncludeHeaderJMSTimestamp(boolean includeHeaderJMSTimestamp) {
    this.includeHeaderJMSTimestamp = includeHeaderJMSTimestamp;
  }

  public void setIncludeHeaderJMSType(boolean includeHeaderJMSType) {
    this.includeHeaderJMSType = includeHeaderJMSType;
  }
  
  public void setIncludeHeaderMessageClass(boolean includeHeaderMessageClass) {
    this.includeHeaderMessageClass = includeHeaderMessageClass;
  }

  /**
   * Used by both log() and write() before each header field and property.
   */
  public void setLineSep(String lineSep) {
    this.lineSep = lineSep;
  }

  /**
   * Read only by log(); files always get the whole body.
   */
  public void setMaxBodyLength(int maxBodyLength) {
    this.maxBodyLength = maxBodyLength;
  }

}
