package com.ixvoza.mcf2.ws.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * Stores username (JMS broker destination) and map of all secure operations
 * with their passwords.
 */
public class EndpointConfig implements Serializable {

	private static final long serialVersionUID = -6159149149212560173L;

	private String endpointName;

	/**
	 * The map starts empty. Until setSecureOperations is called, no operation counts as secure and
	 * every password lookup returns null.
	 */
	private Map<String, String> secureOperations = new HashMap<String, String>();

	/**
	 * @param endpointName
	 *            username / JMS broker destination
	 * @throws IllegalArgumentException
	 */
	public EndpointConfig(String endpointName) throws IllegalArgumentException {
		Assert.notNull(endpointName, "The endpointName must not be null");
		this.endpointName = endpointName;
	}

	/**
	 * @return the username / JMS broker destination
	 */
	public String getEndpointName() {
		return endpointName;
	}

	/**
	 * @param secureOperations
	 *            map from secure operation to its client password
	 */
	public void setSecureOperations(Map<String, String> secureOperations) {
		// Null and empty maps are refused. To mark no operation secure, leave this setter
		// uncalled. The given map is kept as it is.
		Assert.notNull(secureOperations, "The secureOperationMap must not be null");
		Assert.notEmpty(secureOperations.keySet(),
				"The secureOperationMap must not be empty");
		this.secureOperations = secureOperations;
	}

	/**
	 * @param operation
	 *            SOAP operation
	 * @return true if additional authentication is required
	 */
	public boolean isSecureOperation(String operation) {
		return secureOperations.containsKey(operation);
	}

	/**
	 * @param operation
	 *            SOAP operation
	 * @return the client password which is needed for SOAP message
	 *         authentication for the given operation
	 */
	public String getPassword(String operation) {
		// Returns null for an operation that is not secure.
		return secureOperations.get(operation);
	}

}
