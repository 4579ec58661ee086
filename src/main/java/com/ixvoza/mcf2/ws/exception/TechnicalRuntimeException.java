/*
 * Unchecked exception for technical faults: the code-and-message constructors build a
 * TechnicalESBException through ESBExceptionUtils and chain to the object-taking constructors,
 * which store it as the fault info returned by getFaultInfo.
 */
package com.ixvoza.mcf2.ws.exception;

import com.ixvoza.mcf2.ws.utils.ESBExceptionUtils;

import de.vodafone.esb.schema.common.basetypes_esb_001.TechnicalESBException;

public class TechnicalRuntimeException extends AbstractSoapRuntimeException
{
    private static final long serialVersionUID = -5273064074141833707L;

    public TechnicalRuntimeException(String errorCode, String errorMessage)
    {
        this(ESBExceptionUtils.createTechnicalESBException(errorCode, errorMessage));
    }

    public TechnicalRuntimeException(String errorCode, String errorMessage, Throwable cause)
    {
        this(ESBExceptionUtils.createTechnicalESBException(errorCode, errorMessage), cause);
    }

    /**
     * Without a cause, getMessage returns null; with one, it returns the cause's toString, and the
     * code and message stay in the fault object.
     */
    public TechnicalRuntimeException(TechnicalESBException technicalESBException)
    {
        super(technicalESBException);
    }

    public TechnicalRuntimeException(TechnicalESBException technicalESBException, Throwable cause)
    {
        super(technicalESBException, cause);
    }

}
