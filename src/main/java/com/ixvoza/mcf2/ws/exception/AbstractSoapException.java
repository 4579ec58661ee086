/*
 * Checked base exception that stores an ESBException fault object next to the usual Java cause and
 * returns it from getFaultInfo, so code catching SoapException can read the fault detail.
 */
package com.ixvoza.mcf2.ws.exception;

import de.vodafone.esb.schema.common.basetypes_esb_001.ESBException;

public abstract class AbstractSoapException extends Exception implements SoapException
{
    private static final long serialVersionUID = 2677890257447469219L;
    private ESBException esbException;

    public AbstractSoapException(ESBException esbException)
    {
        this.esbException = esbException;
    }

    public AbstractSoapException(ESBException esbException, Throwable cause)
    {
        super(cause);
        this.esbException = esbException;
    }

    @Override
    public ESBException getFaultInfo()
    {
        return esbException;
    }

}
