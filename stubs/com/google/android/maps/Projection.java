/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: Web Mercator
 * with 256 px tiles, between GeoPoints and the pixels of its MapView.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection
{
	private final MapView mapView;

	Projection(MapView mapView)
	{
		this.mapView = mapView;
	}

	private double worldSize()
	{
		return 256.0 * Math.pow(2, mapView.zoom);
	}

	private double worldX(GeoPoint p)
	{
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
	}

	private double worldY(GeoPoint p)
	{
		double lat = Math.toRadians(Math.max(-85.05, Math.min(85.05, p.getLatitudeE6() / 1E6)));
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
	}

	/** @param out filled and returned; when null a new Point is returned */
	public Point toPixels(GeoPoint in, Point out)
	{
		if (out == null)
		{
			out = new Point();
		}
		out.x = (int) Math.round(worldX(in) - worldX(mapView.center) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in) - worldY(mapView.center) + mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y)
	{
		double wx = worldX(mapView.center) + x - mapView.getWidth() / 2.0;
		double wy = worldY(mapView.center) + y - mapView.getHeight() / 2.0;
		double lon = wx / worldSize() * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}
}
