/*
 * Callback the route overlay invokes when the active step's marker is tapped.
 */
package com.dranobex.android.app.overlay;

import com.dranobex.android.model.RoutePoint;

public interface RouteStepClickListener {
	 public void onRouteStepSelected(RoutePoint selected);
}
