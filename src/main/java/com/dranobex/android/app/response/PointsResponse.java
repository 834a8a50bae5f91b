/*
 * Collects MyTripPoint entries in the order they are added. getPoints returns the field itself, so
 * any change a caller makes is seen here.
 */
package com.dranobex.android.app.response;

import com.dranobex.android.model.MyTripPoint;

import java.util.ArrayList;

public class PointsResponse extends Response
{

	private ArrayList<MyTripPoint> points = new ArrayList<MyTripPoint>();

	public void addPoint(MyTripPoint point)
	{
		points.add(point);
	}

	public ArrayList<MyTripPoint> getPoints()
	{
		return points;
	}

}
