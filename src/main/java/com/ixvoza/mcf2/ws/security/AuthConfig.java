package com.ixvoza.mcf2.ws.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * Bean for storing a username/password map together with an operation name.
 */
public class AuthConfig implements Serializable {

	private static final long serialVersionUID = 6452696158236776799L;

	private String operation;

	/**
	 * Starts empty, so getUserCount returns 0 and getPassword returns null until setAuthMap is
	 * called.
	 */
	private Map<String, String> authMap = new HashMap<String, String>();

	/**
	 * @param operation
	 *            the operation identifier
	 * @throws IllegalArgumentException
	 */
	public void setOperation(String operation) throws IllegalArgumentException {
		// The operation becomes the lookup key in WsSecurityManager, so it must be set.
		Assert.notNull(operation, "The operation must not be null");
		this.operation = operation;
	}

	/**
	 * @return the operation
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * @param authMap
	 *            map from username to password for this operation
	 */
	public void setAuthMap(Map<String, String> authMap) {
		Assert.notNull(authMap, "The authMap must not be null");
		// An empty map is rejected, so a set map always has at least one user.
		Assert.notEmpty(authMap.keySet(), "The authMap must not be empty");
		// The caller's map is kept as it is, so later changes to it show up here.
		this.authMap = authMap;
	}

	/**
	 * @return the number of users
	 */
	public int getUserCount() {
		return authMap.size();
	}

	/**
	 * @param username
	 *            Lookup username in map
	 * @return the password for the given username
	 */
	public String getPassword(String username) {
		return authMap.get(username);
	}

}
