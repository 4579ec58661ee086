package com.ixvoza.mcf2.ws.model;

/**
 * Provides the schema name of a SOAP payload.
 */
public interface SchemaConfig {

	/**
	 * @return the schema name
	 */
	public String getSchema();

}
