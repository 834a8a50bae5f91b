/*
 * Collects MyTrip entries in the order they are added. getTrips returns the field itself, so any
 * change a caller makes is seen here.
 */
package com.dranobex.android.app.response;

import com.dranobex.android.model.MyTrip;

import java.util.ArrayList;

public class MyTripsResponse extends Response
{

	private ArrayList<MyTrip> trips = new ArrayList<MyTrip>();

	public void addTrip(MyTrip trip)
	{
		trips.add(trip);
	}

	public ArrayList<MyTrip> getTrips()
	{
		return trips;
	}

}
