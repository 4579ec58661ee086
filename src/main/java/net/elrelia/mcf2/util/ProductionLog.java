/*
 * Static front for the logger named "production": info() forwards any object at info level, and
 * three direction symbols are shared for callers' entries.
 */
package net.elrelia.mcf2.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logger "production" für produktionsrelevante Aufzeichnungen.
 */
public abstract class ProductionLog {
  
  private static final Log productionLog = LogFactory.getLog("production");

  public static final String directionIn = ">";
  public static final String directionOut = "<";
  public static final String directionNone = "~";

  public static void info(Object info) {
    productionLog.info(info);
  }

}
