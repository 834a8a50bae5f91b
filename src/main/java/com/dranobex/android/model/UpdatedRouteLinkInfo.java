/*
 * Carries one route link's id with a chosen position and speed limit as a plain bean. The id's
 * setter is named setRouteLink, not setRouteLinkId, which matters to anything that binds
 * properties by name.
 */
package com.dranobex.android.model;

/**
 * A chosen position and speed limit for one route link.
 */
public class UpdatedRouteLinkInfo
{
	private String routeLinkId;
	private double lat;
	private double lng;
	private double speedLimit;

	public String getRouteLinkId() { return routeLinkId; }
	public void setRouteLink(String routeLinkId) { this.routeLinkId = routeLinkId; }
	public double getLat() { return lat; }
	public void setLat(double lat) { this.lat = lat; }
	public double getLng() { return lng; }
	public void setLng(double lng) { this.lng = lng; }
	public double getSpeedLimit() { return speedLimit; }
	public void setSpeedLimit(double speedLimit) { this.speedLimit = speedLimit; }
}
