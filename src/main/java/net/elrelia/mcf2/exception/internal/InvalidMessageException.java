/*
 * Unchecked exception that requires a message and carries no other state.
 */
package net.elrelia.mcf2.exception.internal;

import net.elrelia.mcf2.exception.base.MCFException;

public class InvalidMessageException extends MCFException
{

	private static final long serialVersionUID = 8228455876658508519L;

	public InvalidMessageException(String message)
	{
		super(message);
	}

}
