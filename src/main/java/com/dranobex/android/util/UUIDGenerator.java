package com.dranobex.android.util;

import java.util.UUID;

/**
 * Makes the ids of new trip points.
 */
public class UUIDGenerator
{
	public static String generateUUID()
	{
		return UUID.randomUUID().toString();
	}
}
