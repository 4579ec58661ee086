package com.ixvoza.mcf2.ws.service;

/**
 * generic SOAP operation (common base of all SOAP operations)
 */
public interface GenericSoapOperation {

}
