package net.elrelia.mcf2.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ReflectionUtils {

  private static final Log log = LogFactory.getLog(ReflectionUtils.class);

  /**
   * Ruft Methode auf, die einen String ohne Parameter zurückgibt.
   *
   * @param methodName Name der Methode.
   * @param target Objekt, das die Methode besitzt.
   * @param caller Name der Methode, welche diese Operation aufruft (für die Log-Ausgabe).
   * @return Das Ergebnis der Methode-Invocation oder einen Leerstring bei Fehler.
   */
  public static String invokeMethod(String methodName, Object target, String caller) {
    // Stays empty when any listed exception is caught, so callers cannot tell failure from an
    // empty result.
    String result = "";
    try {
      // Finds only public no-argument methods, inherited ones included.
      Method m = target.getClass().getMethod(methodName, (Class[]) null);
      // A null return passes the cast and is returned as null; a non-String result throws
      // ClassCastException.
      result = (String) m.invoke(target, (Object[]) null);
    } catch (NoSuchMethodException ex) {
      log.warn(caller + "#" + methodName + " failed: " + ex);
    } catch (InvocationTargetException ex) {
      log.warn(caller + "#" + methodName + " failed: " + ex);
    } catch (ClassCastException ex) {
      log.warn(caller + "#" + methodName + " failed: " + ex);
    } catch (IllegalAccessException ex) {
      log.warn(caller + "#" + methodName + " failed: " + ex);
    }
    return result;
  }

  /**
   * Erzeugt per Reflection eine Instanz der angegebenen Klasse.
   *
   * @param classByName String-Name der Klasse.
   * @return Die neue Instanz oder null bei Fehler.
   */
  public static <T> T createInstance(String classByName) {
  	try {
  		Class<?> clazz = Class.forName(classByName);
  		// Needs an accessible no-argument constructor; the cast to T is unchecked.
  		return (T) clazz.newInstance();
  	} catch (ClassNotFoundException ex) {
      log.warn("ClassNotFoundException");
  	} catch (InstantiationException ex) {
      log.warn("InstantiationException");
  	} catch (IllegalAccessException ex) {
      log.warn("IllegalAccessException");
  	}
  	return null;
  }

}
