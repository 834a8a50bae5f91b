package com.dranobex.android.model;

/**
 * A resource that is asked for before it was downloaded.
 */
public class ResourceNotLoadedException extends Exception
{
	public ResourceNotLoadedException(String message)
	{
		super(message);
	}
}
