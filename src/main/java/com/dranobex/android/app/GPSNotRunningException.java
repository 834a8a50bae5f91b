/*
 * Checked exception from GPSManager when start fails or it isn't started.
 */
package com.dranobex.android.app;

public class GPSNotRunningException extends Exception
{
	public GPSNotRunningException(String message)
	{
		super(message);
	}
}
