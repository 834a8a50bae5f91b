package com.dranobex.android.util;

/**
 * A position in the Universal Transverse Mercator grid (metres, WGS84).
 */
public class UtmCoordinate
{
	private double easting;
	final double northing;
	final int zone;
	final boolean south;

	UtmCoordinate(double easting, double northing, int zone, boolean south)
	{
		this.easting = easting;
		this.northing = northing;
		this.zone = zone;
		this.south = south;
	}

	public double getEasting()
	{
		return easting;
	}

	public void setEasting(double easting)
	{
		this.easting = easting;
	}
}
