/*
 * Checked exception for functional faults: the code-and-message constructors build a
 * FunctionalESBException through ESBExceptionUtils and chain to the constructors taking that
 * object, which pass it to the base class as the fault info.
 */
package com.ixvoza.mcf2.ws.exception;

import com.ixvoza.mcf2.ws.utils.ESBExceptionUtils;

import de.vodafone.esb.schema.common.basetypes_esb_001.FunctionalESBException;

public class FunctionalException extends AbstractSoapException
{
    private static final long serialVersionUID = -7043921117756137071L;

    public FunctionalException(String errorCode, String errorMessage)
    {
        this(ESBExceptionUtils.createFunctionalESBException(errorCode, errorMessage));
    }

    public FunctionalException(String errorCode, String errorMessage, Throwable cause)
    {
        this(ESBExceptionUtils.createFunctionalESBException(errorCode, errorMessage), cause);
    }

    /**
     * Without a cause, getMessage returns null; the code and message live only in the fault
     * object.
     */
    public FunctionalException(FunctionalESBException functionalESBException)
    {
        super(functionalESBException);
    }

    public FunctionalException(FunctionalESBException functionalESBException, Throwable cause)
    {
        super(functionalESBException, cause);
    }

}
