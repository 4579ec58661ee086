/*
 * Unchecked exception carrying an absolute deadline in epoch milliseconds, built either from a
 * date or from a delay.
 */
package net.elrelia.mcf2.exception;

import java.util.Date;

import net.elrelia.mcf2.exception.base.MCFException;

public class DelayException extends MCFException
{
	private static final long serialVersionUID = 297642826178897254L;

	private final long dateInMillis;
	
	public DelayException(Date toDate)
	{
		this.dateInMillis = toDate.getTime();
	}
	
	public DelayException(long delayInMillis)
	{
		// The delay is resolved against the clock at construction, so a delay of 5000 taken at
		// time 1000 stores 6000.
		this.dateInMillis = new Date().getTime() + delayInMillis;
	}

	public long getDateInMillis() {
		return dateInMillis;
	}

}
