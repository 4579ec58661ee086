/*
 * Runtime-visible, inherited class annotation declaring the service names, schema and context a
 * service endpoint handles.
 */
package net.elrelia.mcf2.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Inherited
public @interface EndpointService
{
	public String[] serviceName();

	public String schema();

	public String context();
}
