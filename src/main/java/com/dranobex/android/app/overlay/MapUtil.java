package com.dranobex.android.app.overlay;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * Tells an overlay whether the map moved or zoomed since it last asked.
 */
public class MapUtil
{
	private GeoPoint lastCenter;
	private int lastZoom;

	/** @return true on the first call, when force is set, or when centre or zoom changed since the last call */
	public boolean hasMoved(MapView mapView, boolean force)
	{
		GeoPoint center = mapView.getMapCenter();
		int zoom = mapView.getZoomLevel();
		boolean moved = force || !center.equals(lastCenter) || zoom != lastZoom;
		lastCenter = center;
		lastZoom = zoom;
		return moved;
	}
}
