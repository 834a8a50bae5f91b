/*
 * Holds a route's text details and an ordered list of points appended as they are read.
 */
package com.dranobex.android.model;

import java.util.LinkedList;

/**
 * A calculated route: its summary, distance, time and its points in order.
 */
public class Route
{
	private String summary;
	/**
	 * Distance and time are kept as text, exactly as they were set.
	 */
	private String distance;
	private String time;
	/**
	 * Appending keeps the points in the order they were added, so steps and vertices stay in
	 * sequence.
	 */
	private LinkedList<RoutePoint> points = new LinkedList<RoutePoint>();

	public String getSummary() { return summary; }
	public void setSummary(String summary) { this.summary = summary; }
	public void setDistance(String distance) { this.distance = distance; }
	public void setTime(String time) { this.time = time; }
	public LinkedList<RoutePoint> getPoints() { return points; }

	public void addPoint(RoutePoint point)
	{
		points.add(point);
	}
}
