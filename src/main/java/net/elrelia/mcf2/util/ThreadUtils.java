/*
 * Static helpers that block the current thread by sleeping or by waiting on an object's monitor.
 * Both log InterruptedException at debug level and restore the interrupt flag, so callers return
 * without an exception but can still detect the interrupt.
 */
package net.elrelia.mcf2.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility Befehle fuer Threads
 */
public abstract class ThreadUtils {

  private static final Log log = LogFactory.getLog(ThreadUtils.class);

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ex) {
      log.debug("ThreadUtils.sleep() " + ex);
      Thread.currentThread().interrupt();
    }
  }

  public static void wait(Object object, long timeout) {  // wartet synchronisiert auf object
    synchronized (object) {
      try {
        // Returns on notify, timeout, interrupt or a spurious wakeup; a timeout of 0 waits with no
        // limit.
        object.wait(timeout);
        if (log.isDebugEnabled()) {
          log.debug("ThreadUtils.doWait() done.");
        }
      } catch (InterruptedException ex) {
        if (log.isDebugEnabled()) {
          log.debug("ThreadUtils.doWait() " + ex);
        }
        Thread.currentThread().interrupt();
      }
    }
  }

}
