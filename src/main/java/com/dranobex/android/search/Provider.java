package com.dranobex.android.search;

import android.location.Location;

/**
 * A search service: finds places matching a query within a radius (km) of a centre.
 */
public abstract class Provider
{
	public abstract void search(Location centre, double radius, String query);
}
