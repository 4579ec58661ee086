/*
 * Unchecked base exception that several types here extend, with an optional message.
 */
package net.elrelia.mcf2.exception.base;

public class MCFException extends RuntimeException
{
	private static final long serialVersionUID = -7321942560172772636L;

	public MCFException() {}

	public MCFException(String message) {
		super(message);
	}
}
