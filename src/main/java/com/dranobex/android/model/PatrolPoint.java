/*
 * Stores a patrol point's colour and coordinates, plus a `GeoPoint` set on its own.
 */
package com.dranobex.android.model;

import com.google.android.maps.GeoPoint;

/**
 * A point of a patrol line with its colour (hex without '#').
 */
public class PatrolPoint
{
	private String color;
	private double lat;
	private double lon;
	/**
	 * Set separately from lat and lon; the setters do not keep the two in step.
	 */
	private GeoPoint point;

	public String getColor() { return color; }
	public void setColor(String color) { this.color = color; }
	public double getLat() { return lat; }
	public void setLat(double lat) { this.lat = lat; }
	public double getLon() { return lon; }
	public void setLon(double lon) { this.lon = lon; }
	public GeoPoint getPoint() { return point; }
	public void setPoint(GeoPoint point) { this.point = point; }
}
