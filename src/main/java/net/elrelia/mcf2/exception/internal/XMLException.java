/*
 * Unchecked exception that pairs an error code with either a wrapped cause or a message.
 */
package net.elrelia.mcf2.exception.internal;

import net.elrelia.mcf2.exception.base.MCFErrorCode;

public class XMLException extends RuntimeException
{

	private static final long serialVersionUID = -7321942560172772636L;

	private MCFErrorCode mcfErrorCode;

	public XMLException(MCFErrorCode mcfErrorCode, Exception cause)
	{
		// With only a cause, Throwable sets the message to the cause's toString.
		super(cause);
		this.mcfErrorCode = mcfErrorCode;
	}

	public XMLException(MCFErrorCode mcfErrorCode, String message)
	{
		super(message);
		this.mcfErrorCode = mcfErrorCode;
	}

	public MCFErrorCode getMCFErrorCode() {
		return mcfErrorCode;
	}
}
