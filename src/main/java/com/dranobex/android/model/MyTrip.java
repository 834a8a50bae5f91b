/*
 * Holds a trip's details and its point list. `addPoint`, `addPoints` and `updatePoint` lock on the
 * trip, and `indexOf` matches points by id, so merging server or local points does not duplicate
 * ids. `getPoints` hands out the live list, so readers must lock on the same trip.
 */
package com.dranobex.android.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

/**
 * A trip and its points. Status "I" off, "V" visible, "A" recording; privacy "A" anyone, "I"
 * only me, "V" with the URL.
 */
public class MyTrip
{
	private String tripId;
	private String name;
	private String summary;
	private String status;
	private String privacy;
	private Bitmap image;
	private String imageUrl;
	private boolean storedOnServer;
	private Date created;
	private double originLat;
	private double originLon;
	/**
	 * Set by callers and not kept in step with `points.size()` by this class.
	 */
	private int pointCount;
	private boolean populated;
	/**
	 * The single list for the trip's lifetime; the methods below change it in place.
	 */
	private final ArrayList<MyTripPoint> points = new ArrayList<MyTripPoint>();

	public String getTripId() { return tripId; }
	public void setTripId(String tripId) { this.tripId = tripId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSummary() { return summary; }
	public void setSummary(String summary) { this.summary = summary; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getPrivacy() { return privacy; }
	public void setPrivacy(String privacy) { this.privacy = privacy; }
	public Bitmap getImage() { return image; }
	public void setImage(Bitmap image) { this.image = image; }
	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
	public boolean isStoredOnServer() { return storedOnServer; }
	public void setStoredOnServer(boolean storedOnServer) { this.storedOnServer = storedOnServer; }
	public Date getCreated() { return created; }
	public void setCreated(Date created) { this.created = created; }
	public double getOriginLat() { return originLat; }
	public void setOriginLat(double originLat) { this.originLat = originLat; }
	public double getOriginLon() { return originLon; }
	public void setOriginLon(double originLon) { this.originLon = originLon; }
	public int getPointCount() { return pointCount; }
	public void setPointCount(int pointCount) { this.pointCount = pointCount; }
	public boolean isPopulated() { return populated; }
	public void setPopulated(boolean populated) { this.populated = populated; }

	/** The points; callers lock on the trip while they read them. */
	public ArrayList<MyTripPoint> getPoints()
	{
		// Returns the list itself, not a copy, so changes by the add methods are seen by holders.
		return points;
	}

	public synchronized void addPoint(MyTripPoint point)
	{
		points.add(point);
	}

	/** Adds the points whose ids the trip does not hold yet. */
	public synchronized void addPoints(ArrayList<MyTripPoint> newPoints)
	{
		for (MyTripPoint point : newPoints)
		{
			// Because matches are added as the loop goes, a second point in `newPoints` with the
			// same id is skipped too. For example ids a, b, a with none held adds a and b.
			if (indexOf(point.getPointId()) < 0)
				points.add(point);
		}
	}

	/** Replaces the point with the same id, or adds it. */
	public synchronized void updatePoint(MyTripPoint point)
	{
		// With an id already held at index 2, that slot is overwritten in place and order is kept;
		// otherwise the point goes to the end.
		int i = indexOf(point.getPointId());
		if (i < 0)
			points.add(point);
		else
			points.set(i, point);
	}

	/**
	 * Runs only inside the synchronized methods above. A null id never matches, so a point without
	 * an id is always appended.
	 */
	private int indexOf(String pointId)
	{
		for (int i = 0; i < points.size(); i++)
		{
			// Calling `equals` on the argument keeps a stored point with a null id from matching.
			if (pointId != null && pointId.equals(points.get(i).getPointId()))
				return i;
		}
		return -1;
	}
}
