package net.elrelia.mcf2.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.JMSException;
import javax.jms.Message;

import net.elrelia.mcf2.model.MessagePropertyConstants;
import net.elrelia.mcf2.model.internal.AppMonInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

/**
 * AppMon Logging Support.
 *
 * This class implements all APPMON logging functions.
 *
 */
public class AppmonLogger {

  public static final String APPMON_LOG_NAME = "APPMONLOG";

  /** Appmon Tracepoint for Request Entry. */
  public static final String ENTRY_TRACEPOINT = "0";

  /** Appmon Tracepoint for Response Exit. */
  public static final String EXIT_TRACEPOINT = "9";

  /** JMS Property SOAPJMS_soapAction containing the Service Name. */
  public static final String SOAPJMS_SOAP_ACTION = "SOAPJMS_soapAction";

  public static final String EAI_BPID = "EAI_BPID";
  public static final String SBUS_EAI_BPID = "SBUS_EAI_BPID";
  public static final String EAI_BPName = "EAI_BPName";
  public static final String SBUS_EAI_BPName = "SBUS_EAI_BPName";
  public static final String EAI_BOID = "EAI_BOID";
  public static final String SBUS_EAI_BOID = "SBUS_EAI_BOID";
  public static final String EAI_CallingApp = "EAI_CallingApp";
  public static final String SBUS_EAI_CallingApp = "SBUS_EAI_CallingApp";
  public static final String EAI_Initiator = "EAI_Initiator";
  public static final String SBUS_EAI_Initiator = "SBUS_EAI_Initiator";
  private static final Log log = LogFactory.getLog(AppmonLogger.class);
  private AppMonInfo appMonInfo;
  private Log appMonLog = LogFactory.getLog(APPMON_LOG_NAME);
  /**
   * This is a daemon thread, so the minute heartbeat never keeps the JVM alive. Each instance
   * starts its own timer.
   */
  private Timer logTimer = new Timer("AppMonLogTimer", true);

  public AppmonLogger() {
    // Log to APPMONLOG every minute, starting one second after the current minute began.
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,SSS");
    GregorianCalendar cal = new GregorianCalendar();

    log.info("AppMonLogTimer startet: " + sdf.format(cal.getTimeInMillis()));
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH);
    int day = cal.get(Calendar.DAY_OF_MONTH);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);
    // clear() also zeroes the milliseconds, so the first run is set to second 1 of the current
    // minute. That time has usually already passed, so Timer runs the task at once and then keeps
    // a fixed rate from it. Example: built at 10:15:42, the first "#" is written at once, then at
    // 10:16:01 and 10:17:01.
    cal.clear();
    cal.set(year, month, day, hour, minute, 1);
    log.info("AppMonLogTimer scheduled: " + sdf.format(cal.getTimeInMillis()));
    try {
      logTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          appMonLog.info("#");
        }
      }, cal.getTime(), 60000);
    } catch (Exception ex) {
      log.warn("AppMonLogTimer failed", ex);
    }
  }

  /**
   * Create an AppMon Log Entry.
   *
   * @param appmonLog   Logger the entry is written to
   * @param message     Message to log with logger
   * @param tracepoint  Tracepoint
   * @param duration    Duration since the processing for this request started
   * @param errorcode   Optional Errorcode (send as-is)
   */
  public void logAppmonDetails(Log appmonLog, Message message, String tracepoint,
                               long duration, String errorcode) {
    // setAppMonInfo must have been called first; otherwise appMonInfo is null and this throws
    // NullPointerException.
    logAppmonDetails(appmonLog, message, appMonInfo.getComponent(), tracepoint, duration, errorcode);
  }

  /**
   * Create an AppMon Log Entry.
   *
   * @param appmonLog   Logger the entry is written to
   * @param message     Message to log with logger
   * @param component   Component name
   * @param tracepoint  Tracepoint
   * @param duration    Duration since the processing for this request started
   * @param errorcode   Optional Errorcode (send as-is)
   */
  public void logAppmonDetails(Log appmonLog, Message message, String component, String tracepoint, long duration,
                               String errorcode) {
    // Line layout, separated by ';': BPID, timestamp, BPName, station, tracepoint, BOID,
    // errorcode, calling app, initiator, component, duration. A negative duration leaves the last
    // field empty. A null tracepoint, errorcode or component is written as the text null.
    StringBuffer logLine = new StringBuffer();
    String sep = ";";
    try {
      String eaiBpid = getPropertyWithFallbacks(message, EAI_BPID, SBUS_EAI_BPID, "");
      logLine.append(eaiBpid);
      logLine.append(sep);
      Date now = new Date(System.currentTimeMillis());
      // A new formatter is made on each call because SimpleDateFormat instances are not
      // thread-safe.
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss,SSS");
      logLine.append(dateFormat.format(now));
      logLine.append(sep);
      String eaiBpname = getPropertyWithFallbacks(message, EAI_BPName, SBUS_EAI_BPName, "");
      logLine.append(eaiBpname);
      logLine.append(sep);
      // The station is the SOAP action, falling back to the service name property.
      String station = this.getPropertyWithFallbacks(message, SOAPJMS_SOAP_ACTION, MessagePropertyConstants.SERVICE_NAME, "");
      logLine.append(station);
      logLine.append(sep);
      logLine.append(tracepoint);
      logLine.append(sep);
      String eaiBoid = getPropertyWithFallbacks(message, EAI_BOID, SBUS_EAI_BOID, "");
      logLine.append(eaiBoid);
      logLine.append(sep);
      logLine.append(errorcode);
      logLine.append(sep);
      String eaiCallingApp = getPropertyWithFallbacks(message, EAI_CallingApp, SBUS_EAI_CallingApp, "");
      logLine.append(eaiCallingApp);
      logLine.append(sep);
      String eaiInitiator = getPropertyWithFallbacks(message, EAI_Initiator, SBUS_EAI_Initiator, "");
      logLine.append(eaiInitiator);
      logLine.append(sep);
      logLine.append(component);
      logLine.append(sep);
      if (duration >= 0) {
        logLine.append(duration);
      }
    } catch (JMSException ex) {
      log.error("Can't create AppMon Details for message " + message, ex);
    }
    appmonLog.info(logLine.toString());
  }

  /**
   * Tries the plain property, then the SBUS_ one, then finalFallback. Null, empty and
   * whitespace-only values count as missing, so "  " falls through to the next source.
   */
  private String getPropertyWithFallbacks(Message message, String property, String fallbackProperty, String finalFallback)
    throws JMSException {
    String result = message.getStringProperty(property);
    if (!StringUtils.hasText(result)) {
      result = message.getStringProperty(fallbackProperty);
    }
    if (!StringUtils.hasText(result)) {
      result = finalFallback;
    }
    return result;
  }

  public void setAppMonInfo(AppMonInfo appMonInfo) {
    this.appMonInfo = appMonInfo;
  }

}
