/*
 * Carries one trip point's position, time, text and optional picture with plain getters and
 * setters; `MyTrip` merges points by `pointId`.
 */
package com.dranobex.android.model;

import android.graphics.Bitmap;

/**
 * One point of a trip: 0 a path position, 1 a note, 2 a picture. A path position with state "S"
 * starts a line, "A" continues it.
 */
public class MyTripPoint
{
	/**
	 * The key `MyTrip` uses to find and replace this point; when it is null the point is never
	 * matched.
	 */
	private String pointId;
	/**
	 * One of 0, 1 or 2 as the class comment lists.
	 */
	private int type;
	private double lat;
	private double lon;
	private String name;
	private String value;
	private long time;
	/**
	 * Read for path positions: "S" begins a new line, "A" extends the current one.
	 */
	private String state;
	/**
	 * The picture of a type-2 point in memory, next to the URL it can be loaded from.
	 */
	private Bitmap image;
	private String imageUrl;

	public String getPointId() { return pointId; }
	public void setPointId(String pointId) { this.pointId = pointId; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public double getLat() { return lat; }
	public void setLat(double lat) { this.lat = lat; }
	public double getLon() { return lon; }
	public void setLon(double lon) { this.lon = lon; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public Bitmap getImage() { return image; }
	public void setImage(Bitmap image) { this.image = image; }
	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
}
