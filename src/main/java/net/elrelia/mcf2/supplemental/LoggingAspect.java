package net.elrelia.mcf2.supplemental;

import net.elrelia.mcf2.exception.internal.FatalServiceResponseException;
import net.elrelia.mcf2.exception.internal.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.springframework.util.StringUtils;

/**
 * Aspect for <strong>Base Logging</strong>.
 *
 * Very simple <code>Around</code> aspect that enables service method call logging.
 */
public class LoggingAspect {

  private static final Log log = LogFactory.getLog(LoggingAspect.class);

  /**
   * Logging <code>Around</code> advice.
   *
   * <p>Logs an entry (DEBUG level) for the service method along with the arguments.</p>
   *
   * <p>In case of <code>TimeoutException</code> or <code>FatalServiceResponseException</code>: Logs exception
   * with WARN level.</p>
   *
   * <p>In case of regular exceptions: Logs exception with ERROR level.</p>
   *
   * @param call the <code>ProceedingJoinPoint</code>
   * @return whatever
   * @throws Throwable if any thrown on method call
   */
  public Object log(ProceedingJoinPoint call) throws Throwable {
    String targetName = call.getTarget().getClass().getSimpleName();
    Signature signature = call.getSignature();
    Object[] args = call.getArgs();
    // The guard skips joining every argument into a string when DEBUG is off, since that string is
    // only used here.
    if (log.isDebugEnabled()) {
      log.debug(targetName + "." + signature.getName() + "(" + StringUtils.arrayToDelimitedString(args, ", ") + ") called.");
    }
    try {
      return call.proceed();
    } catch (Throwable t) {
      if ((t instanceof TimeoutException) || (t instanceof FatalServiceResponseException)) {
        log.warn(targetName + "." + signature.getName() + "(...) throws " + t, t);
      } else {
        log.error(targetName + "." + signature.getName() + "(...) throws " + t, t);
      }
      // The original throwable is rethrown unchanged, so callers see the same exception as without
      // the advice.
      throw t;
    }
  }

  /**
   * Unlike log(), every throwable goes to ERROR here, including timeouts and fatal service
   * responses.
   */
  public void logException(JoinPoint call, Throwable throwable) {
    String targetName = call.getTarget().getClass().getSimpleName();
    Signature signature = call.getSignature();
    log.error(targetName + "." + signature.getName() + "(...) throws " + throwable, throwable);
  }
}
