/*
 * Callback that receives either the finished route or an error message.
 */
package com.dranobex.android.routing;

import com.dranobex.android.model.Route;

public interface RouteListener
{
	void onRoute(Route route);

	void onRouteError(String errorMessage);
}
