/*
 * Service contract variant that also accepts a JDBC template for services needing database access.
 */
package net.elrelia.mcf2.service;

import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public interface DatabaseService extends Service
{
	public ServiceResponse<?> execute(ServiceObjectEndpoint<?> serviceObject);

	public void setJdbcTemplate(SimpleJdbcTemplate jdbcTemplate);
}
