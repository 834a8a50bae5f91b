/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: something drawn
 * over the map that may take taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay
{
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
	}

	/** @return true when the tap was handled and lower overlays should not see it */
	public boolean onTap(GeoPoint p, MapView mapView)
	{
		return false;
	}
}
