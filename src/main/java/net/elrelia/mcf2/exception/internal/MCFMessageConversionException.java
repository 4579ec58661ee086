/*
 * Spring JMS message conversion exception extended with an error code and optional schema and
 * context strings. The three constructors differ in the message they pass on: the first uses the
 * error code's text, and the other two use the given details.
 */
package net.elrelia.mcf2.exception.internal;

import net.elrelia.mcf2.exception.base.MCFErrorCode;

import org.springframework.jms.support.converter.MessageConversionException;

public class MCFMessageConversionException extends MessageConversionException 
{

	private static final long serialVersionUID = 158977393678955269L;
	
	private final String schema;
	private final String context;
	private MCFErrorCode mcfErrorCode;
	
	public MCFMessageConversionException(MCFErrorCode mcfErrorCode, Throwable cause)
	{
		// The error code must not be null here, since toString is called on it.
		super(mcfErrorCode.toString(), cause);
		this.mcfErrorCode = mcfErrorCode;
		// The first two constructors leave schema and context null, so their getters return null.
		this.schema = null;
		this.context = null;
	}
	
	public MCFMessageConversionException(MCFErrorCode mcfErrorCode, Throwable cause, String details)
	{
		super(details, cause);
		this.mcfErrorCode = mcfErrorCode;
		this.schema = null;
		this.context = null;
	}
	
	public MCFMessageConversionException(MCFErrorCode mcfErrorCode, Throwable cause, String details, String schema,
			String context)
	{
		super(details, cause);
		this.mcfErrorCode = mcfErrorCode;
		this.schema = schema;
		this.context = context;
	}

	public String getSchema() {
		return schema;
	}

	public String getContext() {
		return context;
	}

	public MCFErrorCode getMCFErrorCode() {
		return mcfErrorCode;
	}


}
