/*
 * Concrete no-response exception that carries only a message and is unchecked through its base
 * classes.
 */
package net.elrelia.mcf2.exception;

import net.elrelia.mcf2.exception.base.NoResponseException;

public class TimedOutException extends NoResponseException
{
	private static final long serialVersionUID = 6076261414578938686L;

	public TimedOutException(String message)
	{
		super(message);
	}
}
