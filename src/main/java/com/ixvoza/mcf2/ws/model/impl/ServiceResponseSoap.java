package com.ixvoza.mcf2.ws.model.impl;

import net.elrelia.mcf2.model.internal.ServiceResponseBase;

/**
 * Represents a service response with SOAP payload.
 *
 * @param <T> payload type
 */
public class ServiceResponseSoap<T> extends ServiceResponseBase<T> {

	private T payload;

	/**
	 * @param payload
	 *            non-null SOAP response
	 * @throws IllegalArgumentException
	 */
	public ServiceResponseSoap(T payload) {
		// A null payload is rejected here, so getPayload never returns null.
		if (payload == null) {
			throw new IllegalArgumentException("payload is null.");
		}
		this.payload = payload;
	}

	/**
	 * @return the payload (SOAP response)
	 */
	public T getPayload() {
		return payload;
	}

	/**
	 * Both event accessors always throw, because this response type has no events.
	 */
	@Override
	@Deprecated
	public String getEventTo() {
		throw new UnsupportedOperationException("Events not supported.");
	}

	@Override
	@Deprecated
	public void setEventTo(String eventTo) {
		throw new UnsupportedOperationException("Events not supported.");
	}

}
