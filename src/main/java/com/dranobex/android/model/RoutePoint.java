package com.dranobex.android.model;

/**
 * A point of a route: a step (an instruction) or a vertex of the route's line.
 */
public class RoutePoint
{
	public enum Type { STEP, POLY }

	private int id;
	private double latitude;
	private double longitude;
	private String description;
	private Type type;

	public RoutePoint(int id, double latitude, double longitude, String description, Type type)
	{
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.description = description;
		this.type = type;
	}

	public int getId() { return id; }
	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public String getDescription() { return description; }
	public Type getType() { return type; }
}
