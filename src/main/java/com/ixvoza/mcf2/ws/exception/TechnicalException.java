/*
 * Checked exception for technical faults: the code-and-message constructors build a
 * TechnicalESBException through ESBExceptionUtils and chain to the constructors taking that
 * object, which store it as the fault info getFaultInfo returns.
 */
package com.ixvoza.mcf2.ws.exception;

import com.ixvoza.mcf2.ws.utils.ESBExceptionUtils;

import de.vodafone.esb.schema.common.basetypes_esb_001.TechnicalESBException;

public class TechnicalException extends AbstractSoapException
{
    private static final long serialVersionUID = -5273064074141833707L;

    public TechnicalException(String errorCode, String errorMessage)
    {
        this(ESBExceptionUtils.createTechnicalESBException(errorCode, errorMessage));
    }

    public TechnicalException(String errorCode, String errorMessage, Throwable cause)
    {
        this(ESBExceptionUtils.createTechnicalESBException(errorCode, errorMessage), cause);
    }

    /**
     * Without a cause, getMessage returns null; the code and message live only in the fault
     * object.
     */
    public TechnicalException(TechnicalESBException technicalESBException)
    {
        super(technicalESBException);
    }

    public TechnicalException(TechnicalESBException technicalESBException, Throwable cause)
    {
        super(technicalESBException, cause);
    }

}
