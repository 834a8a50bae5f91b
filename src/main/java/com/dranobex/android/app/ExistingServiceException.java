/*
 * Checked exception thrown by publishService when the service number is taken.
 */
package com.dranobex.android.app;

public class ExistingServiceException extends Exception
{
	public ExistingServiceException(String message)
	{
		super(message);
	}
}
