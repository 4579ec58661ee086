/*
 * Deprecated static shortcut passing name and type to the given ApplicationContext's getBean and
 * returning its result.
 */
package net.elrelia.mcf2.util;

import org.springframework.context.ApplicationContext;

public abstract class SpringUtils {

  /**
   * Delegiert an applicationContext.getBean(name, requiredType).
   */
  @Deprecated
  public static <T> T getBean(String name, Class<T> requiredType, ApplicationContext applicationContext) {
    return applicationContext.getBean(name, requiredType);
  }

}
