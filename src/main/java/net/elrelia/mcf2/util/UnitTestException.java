/*
 * Deprecated unchecked exception that adds only a serial version ID.
 */
package net.elrelia.mcf2.util;

@Deprecated
public class UnitTestException extends RuntimeException {

  private static final long serialVersionUID = -5677857364300992816L;

}
