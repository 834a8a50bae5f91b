/*
 * Checked exception carrying only a message, caught around ApplicationManager.handleAsyncMessage.
 */
package com.dranobex.android.app;

public class UnknownWorkerException extends Exception
{
	public UnknownWorkerException(String message)
	{
		super(message);
	}
}
