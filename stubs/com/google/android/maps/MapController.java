/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: moves and zooms
 * its MapView.
 */
package com.google.android.maps;

public class MapController
{
	private final MapView mapView;

	MapController(MapView mapView)
	{
		this.mapView = mapView;
	}

	/** Moves at once; there is no animation. */
	public void animateTo(GeoPoint point)
	{
		setCenter(point);
	}

	public void setCenter(GeoPoint point)
	{
		mapView.center = point;
		mapView.invalidate();
	}

	/** @return the zoom now in force, 1 to 21 */
	public int setZoom(int zoom)
	{
		mapView.zoom = Math.max(1, Math.min(21, zoom));
		mapView.invalidate();
		return mapView.zoom;
	}
}
