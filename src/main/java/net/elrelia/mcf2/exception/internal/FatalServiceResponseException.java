/*
 * Checked exception holding a service response, which may be null because the constructor does not
 * check it.
 */
package net.elrelia.mcf2.exception.internal;

import net.elrelia.mcf2.model.ServiceResponse;

public class FatalServiceResponseException extends Exception
{
	private static final long serialVersionUID = 1659118282447130982L;

	private ServiceResponse<?> fatalServiceResponse;

	public FatalServiceResponseException(final ServiceResponse<?> fatalServiceResponse)
	{
		this.fatalServiceResponse = fatalServiceResponse;
	}

	/**
	 * The cast is unchecked, so asking for the wrong subtype fails with ClassCastException at the
	 * caller's assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ServiceResponse<?>> T getFatalServiceResponse() {
		return (T) fatalServiceResponse;
	}
}
