/*
 * Abstract unchecked base that requires a message and can only be thrown through its subclasses.
 */
package net.elrelia.mcf2.exception.base;

public abstract class NoResponseException extends MCFException
{
	private static final long serialVersionUID = 8969207301958204696L;

	public NoResponseException(String message) {
		super(message);
	}
}
