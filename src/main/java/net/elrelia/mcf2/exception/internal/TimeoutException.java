/*
 * Checked exception with only the default constructor and no state.
 */
package net.elrelia.mcf2.exception.internal;

public class TimeoutException extends Exception
{
	private static final long serialVersionUID = -6404997832942432358L;

}
