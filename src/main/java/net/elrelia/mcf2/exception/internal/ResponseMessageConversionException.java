/*
 * Conversion exception tied to a service answer, whose schema and Java package become the
 * inherited schema and context.
 */
package net.elrelia.mcf2.exception.internal;

import net.elrelia.mcf2.exception.base.MCFErrorCode;
import net.elrelia.mcf2.model.ServiceAnswer;

public class ResponseMessageConversionException extends MCFMessageConversionException
{
	private static final long serialVersionUID = -6265283740296050027L;
	
	private ServiceAnswer<?> serviceAnswer;

	public ResponseMessageConversionException( ServiceAnswer<?> serviceAnswer, MCFErrorCode mcfErrorCode, Throwable cause, String details)
	{
		// The answer is dereferenced before the field is set, so a null answer throws
		// NullPointerException.
		super(mcfErrorCode, cause, details, serviceAnswer.getSchema(), serviceAnswer.getJavaPackage());
		this.serviceAnswer = serviceAnswer;
	}

	public ServiceAnswer<?> getServiceAnswer() {
		return serviceAnswer;
	}
}
