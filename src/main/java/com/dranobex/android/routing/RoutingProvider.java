/*
 * Base type for route calculation. Each overload takes the start and end as either a place string
 * or a latitude/longitude pair, covering all four combinations. Each one reports through a
 * RouteListener and also returns a Route.
 */
package com.dranobex.android.routing;

import com.dranobex.android.model.Route;

public abstract class RoutingProvider
{

	public RoutingProvider()
	{
		super();
	}

	public abstract Route calculateRoute(String from, String to, RouteListener listener);

	public abstract Route calculateRoute(double startLat, double startLon, String to, RouteListener listener);
	
	public abstract Route calculateRoute(double startLat, double startLon, double endLat, double endLon, RouteListener listener);

	public abstract Route calculateRoute(String from, double endLat, double endLon, RouteListener listener);

}
