package com.ixvoza.mcf2.ws.security;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Manager class for accessing WS-Security related config beans.
 */
public class WsSecurityManager {

	private static final Log log = LogFactory.getLog(WsSecurityManager.class);

	private EndpointConfig endpointConfig;

	/**
	 * Keyed by operation name and filled only in init().
	 */
	private Map<String, AuthConfig> authConfigMap = new HashMap<String, AuthConfig>();

	private List<AuthConfig> authConfigs;

	/**
	 * Calls
	 * {@link com.ixvoza.mcf2.ws.security.WsSecurityUtils#checkPrerequisites()}.
	 */
	public WsSecurityManager() {
		// Runs before any injection or init(), so the prerequisites are checked as soon as the
		// bean is created.
		WsSecurityUtils.checkPrerequisites();
	}

	/**
	 * Optional injection; the endpointConfig stays null if no bean exists.
	 */
	@Autowired(required = false)
	public void setEndpointConfig(EndpointConfig endpointConfig) {
		Assert.notNull(endpointConfig, "The endpointConfig must not be null");
		this.endpointConfig = endpointConfig;
	}

	/**
	 * Optional injection; the authConfigs stay null if no beans exist.
	 */
	@Autowired(required = false)
	public void setAuthConfigs(List<AuthConfig> authConfigs) {
		Assert.notNull(authConfigs, "The authConfigs must not be null");
		Assert.notEmpty(authConfigs, "The authConfigs must not be empty");
		log.info("Found " + authConfigs.size() + " AuthConfigs");
		this.authConfigs = authConfigs;
	}

	/**
	 * Adds all AuthConfigs to a map for faster access.
	 */
	@PostConstruct
	public void init() {
		// authConfigs is null when no AuthConfig beans were injected; the map then stays empty and
		// containsAuthConfig is always false.
		if (this.authConfigs != null) {
			for (AuthConfig authConfig : this.authConfigs) {
				// If two AuthConfigs share an operation, the later one in the list replaces the
				// earlier one.
				authConfigMap.put(authConfig.getOperation(), authConfig);
				// The guard skips building the message when debug logging is off.
				if (log.isDebugEnabled()) {
					log.debug("AuthConfig: "
							+ authConfig.getOperation() + " has "
							+ authConfig.getUserCount() + " users");
				}
			}
		}
	}

	/**
	 * @return the endpoint name used for SOAP message authentication
	 */
	public String getEndpointName() {
		return endpointConfig != null ? endpointConfig.getEndpointName() : null;
	}

	/**
	 * @param operation
	 * @return true in case of further authentication is needed for the given
	 *         operation, else false
	 */
	public boolean isSecureOperation(String operation) {
		// With no EndpointConfig, no operation is treated as secure.
		return endpointConfig != null ? endpointConfig
				.isSecureOperation(operation) : false;
	}

	/**
	 * @param operation
	 * @return the password for SOAP message authentication of the given
	 *         operation
	 */
	public String getClientPassword(String operation) {
		return endpointConfig != null ? endpointConfig.getPassword(operation)
				: null;
	}

	/**
	 * @param operation
	 * @return true if there is at least one username:password pair for the
	 *         given operation, else false
	 */
	public boolean containsAuthConfig(String operation) {
		return authConfigMap.containsKey(operation);
	}

	/**
	 * @param operation
	 * @param username
	 * @return the password for the given operation and username pair
	 */
	public String getPassword(String operation, String username) {
		// Returns null when the operation has no AuthConfig; otherwise AuthConfig decides the
		// result for the username.
		return authConfigMap.containsKey(operation) ? authConfigMap.get(
				operation).getPassword(username) : null;
	}
}
