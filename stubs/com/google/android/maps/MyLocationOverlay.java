/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: shows the last
 * GPS fix of the device until disableMyLocation is called.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay
{
	private final LocationManager locationManager;
	/**
	 * Starts enabled in this stub, unlike Google Maps, where the overlay shows no location until
	 * enableMyLocation is called.
	 */
	private boolean enabled = true;

	public MyLocationOverlay(Context context, MapView mapView)
	{
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void disableMyLocation()
	{
		enabled = false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		Location fix = enabled ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
		if (fix != null)
		{
			GeoPoint p = new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
			drawMyLocation(canvas, mapView, fix, p, fix.getTime());
		}
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when)
	{
		Point point = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(point.x, point.y, 8, paint);
	}
}
