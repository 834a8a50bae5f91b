package com.dranobex.android.util;

import com.dranobex.android.Defaults;
import com.dranobex.android.model.Route;
import com.dranobex.android.model.RoutePoint;

import java.net.URLEncoder;

/**
 * Builds static map picture URLs.
 */
public class GoogleMapUrlGenerator
{
	/**
	 * A roadmap picture of the given size centred on the point, with the route's line drawn on it.
	 */
	public static String generateUrl(double lat, double lon, int zoom, int width, int height, Route route)
	{
		StringBuilder path = new StringBuilder("color:0xff00ff80|weight:4");
		for (RoutePoint point : route.getPoints())
		{
			if (point.getType() == RoutePoint.Type.POLY)
				path.append('|').append(point.getLatitude()).append(',').append(point.getLongitude());
		}
		return Defaults.serverUrl("http://maps.google.com/maps/api/staticmap?center=" + lat + "," + lon + "&zoom=" + zoom
				+ "&size=" + width + "x" + height + "&maptype=roadmap&sensor=true&path=" + URLEncoder.encode(path.toString()));
	}
}
