package net.elrelia.mcf2.supplemental;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark methods to be logged and timed by the <code>TimingAspect</code>.
 *
 * Additional extra logging of method arguments can be enabled (per-method) with <code>logMethodArguments = true</code>.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Timer {

  // Read by TimingAspect only when DEBUG is enabled. True adds the arguments, joined with ", ", to
  // the entry line.
  boolean logMethodArguments() default false;

}
