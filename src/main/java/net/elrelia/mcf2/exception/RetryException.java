/*
 * Unchecked exception with an optional message and no further state.
 */
package net.elrelia.mcf2.exception;

import net.elrelia.mcf2.exception.base.MCFException;

public class RetryException extends MCFException
{
	private static final long serialVersionUID = 1088058717418381667L;

	public RetryException() {
		super();
	}
	
	public RetryException(String message) {
		super(message);
	}

}
