package com.dranobex.android.util;

/**
 * A sound that cannot be loaded or played.
 */
public class SoundException extends Exception
{
	public SoundException(String message)
	{
		super(message);
	}
}
