/*
 * Unchecked exception that requires a message and holds no other state.
 */
package net.elrelia.mcf2.exception.internal;

import net.elrelia.mcf2.exception.base.MCFException;

public class ServiceNotFoundException extends MCFException
{
	private static final long serialVersionUID = 3537845563847741333L;

	public ServiceNotFoundException(String message)
	{
		super(message);
	}
}
