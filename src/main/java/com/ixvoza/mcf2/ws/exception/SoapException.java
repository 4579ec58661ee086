/*
 * Common type for checked and unchecked exceptions that expose an ESBException fault.
 */
package com.ixvoza.mcf2.ws.exception;

import de.vodafone.esb.schema.common.basetypes_esb_001.ESBException;

public interface SoapException
{
    public ESBException getFaultInfo();
}
