package com.dranobex.android.controller;

import com.google.android.maps.MapActivity;

/**
 * Base of the screens that show a map.
 */
public abstract class MapViewController extends MapActivity
{
	protected abstract boolean isRouteDisplayed();
}
