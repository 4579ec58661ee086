package net.elrelia.mcf2.supplemental;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.util.StringUtils;

/**
 * Aspect for <strong>Performance Supplemental Logging</strong>.
 *
 * Very simple <code>Around</code> aspect that enables logging of timing information for service methods.
 * Uses a per-method <code>@Timer</code> annotation to turn on timing.
 *
 * <pre>
 * public class NormalService {
 *   @Timer
 *   public void specificMethodSlowerThenEverythingElse(...) ...
 * }
 * </pre>
 *
 */
@Aspect
public class TimingAspect {

  private static final Log log = LogFactory.getLog(TimingAspect.class);

  /**
   * TimingAspect <code>ProceedingJoinPoint</code> Advice.
   *
   * Only logs <code>@Timer</code> methods.
   *
   * Logs an entry (DEBUG level) for the service method along with the arguments IF NEEDED.<br />
   * Logs an entry (INFO level) for the service method exit along with the duration.
   *
   * @param call the <code>ProceedingJoinPoint</code>
   * @return whatever
   * @throws Throwable if any thrown on method call
   */
  @Around(value =
    "(execution(public * *(..)) && @annotation(net.elrelia.mcf2.supplemental.Timer)) || " +
      "@within(net.elrelia.mcf2.supplemental.Timer)")
  public Object duration(ProceedingJoinPoint call) throws Throwable {
    Class<?> target = call.getTarget().getClass();
    MethodSignature sig = (MethodSignature) call.getSignature();

    String methodInfo = target.getSimpleName() + "." + sig.getName();

    // Stays false for methods matched only by a class-level @Timer, because only method
    // annotations are read below.
    boolean logMethodArguments = false;
    // The @Timer annotation on the target class method takes precedence
    Method method = sig.getMethod();
    // Looks the method up again on the runtime class, so an @Timer on an implementing override
    // wins over one on an interface method. getMethod finds public methods only.
    Method targetMethod = target.getMethod(method.getName(), method.getParameterTypes());
    Timer timer = targetMethod.getAnnotation(Timer.class);
    if (timer == null) {
      timer = method.getAnnotation(Timer.class); // fall back to the annotation on the declared method
    }
    if (timer != null) {
      logMethodArguments = timer.logMethodArguments();
    }

    if (log.isDebugEnabled()) {
      if (logMethodArguments) {
        log.debug(methodInfo + "(" + StringUtils.arrayToDelimitedString(call.getArgs(), ", ") + ") called.");
      } else {
        log.debug(methodInfo + "() called.");
      }
    }
    // Wall-clock milliseconds, started after the entry log so that logging is not counted.
    long processTimeStart = System.currentTimeMillis();
    try {
      Object value = call.proceed();
      log.info(methodInfo + "() done in " + (System.currentTimeMillis() - processTimeStart) + " ms.");
      return value;
    } catch (Throwable throwable) {
      // Failures are logged at INFO with the exception class name only, without a stack trace, and
      // then rethrown unchanged.
      log.info(methodInfo + "() throws " + throwable.getClass().getName() + " in " + (System.currentTimeMillis() - processTimeStart) + " ms.");
      throw throwable;
    }
  }

}
