/*
 * Checked exception that carries only a message, handed to Exception.
 */
package com.dranobex.android.app;

public class InvalidUserException extends Exception
{
	public InvalidUserException(String message)
	{
		super(message);
	}
}
