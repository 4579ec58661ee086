/*
 * Runtime annotation on operation classes, inherited by subclasses, that McfEndpointMapping reads
 * for SOAP actions, JAXB context path, schema and the security flag.
 */
package com.ixvoza.mcf2.ws.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface SoapEndpoint {
	String[] soapAction();

	String schema();

	String context();
	
	boolean secure() default false;
}
