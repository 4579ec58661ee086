/*
 * Carries a SOAP request payload, its schema name and optional AppMon details on top of
 * ServiceObjectBase. The operation name is stored in the base's service-name slot, reached only
 * through the super calls in setOperationName and getOperationName, because this class's own
 * service-name accessors throw.
 */
package com.ixvoza.mcf2.ws.model.impl;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import net.elrelia.mcf2.model.internal.ServiceObjectBase;

/**
 * Represents a service request with SOAP payload.
 *
 * @param <T> payload type
 */
public class ServiceRequestSoap<T> extends ServiceObjectBase<T> {

	private static final long serialVersionUID = -1489535519635638988L;

	private T payload;

	private String schema;

	/**
	 * Not set by the constructor and never null-checked, so it stays null until setAppMonDetails
	 * is called.
	 */
	private AppMonDetailsType appMonDetails;

	/**
	 * @param payload
	 *            non-null payload
	 * @param schema
	 *            non-null schema
	 * @param javaPackage
	 *            non-null Java package for (un)marshalling the SOAP request payload
	 * @throws IllegalArgumentException
	 */
	public ServiceRequestSoap(T payload, String schema, String javaPackage)
			throws IllegalArgumentException {
		// Checked in the order payload, schema, javaPackage; only the first null is reported, and
		// no field is assigned until all three pass.
		if (payload == null) {
			throw new IllegalArgumentException("payload is null.");
		} else if (schema == null) {
			throw new IllegalArgumentException("schema is null.");
		} else if (javaPackage == null) {
			throw new IllegalArgumentException("javaPackage is null.");
		}
		this.payload = payload;
		this.schema = schema;
		setJavaPackage(javaPackage);
	}

	/**
	 * @return the payload (SOAP request)
	 */
	public T getPayload() {
		return payload;
	}

	/**
	 * @return the schema
	 */
	public String getSchema() {
		return schema;
	}

	@Override
	@Deprecated
	public void setServiceName(String serviceName) {
		throw new UnsupportedOperationException(
				"Use setOperationName() with SOAP over JMS");
	}

	@Override
	@Deprecated
	public String getServiceName() {
		throw new UnsupportedOperationException(
				"Use getOperationName() with SOAP over JMS");
	}

	@Override
	public void setServiceOriginator(String serviceOriginator) {
		// Every call throws, so no originator can be set on this type.
		throw new UnsupportedOperationException(
				"Use AppMon calling app instead");
	}

	public void setOperationName(String operationName) {
		// Must call super, because this class's setServiceName override always throws.
		super.setServiceName(operationName);
	}

	public String getOperationName() {
		return super.getServiceName();
	}

	public void setAppMonDetails(AppMonDetailsType appMonDetails) {
		this.appMonDetails = appMonDetails;
	}

	public AppMonDetailsType getAppMonDetails() {
		return appMonDetails;
	}

	@Override
	@Deprecated
	public void setCorrelationID(String correlationID) {
		throw new UnsupportedOperationException(
				"CorrelationID forbidden with SOAP over JMS");
	}
}
