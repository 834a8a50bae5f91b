/*
 * Checked exception carrying only a message; TrapManager.getInstance throws it when no one is
 * logged in.
 */
package com.dranobex.android.app;

public class UserLoginException extends Exception
{
	public UserLoginException(String message)
	{
		super(message);
	}
}
