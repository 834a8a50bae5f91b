/*
 * Checked exception thrown when no service is published under a number.
 */
package com.dranobex.android.app;

public class InvalidServiceException extends Exception
{
	public InvalidServiceException(String message)
	{
		super(message);
	}
}
