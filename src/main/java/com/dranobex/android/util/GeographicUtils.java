/*
 * Offers static helpers for three jobs. It computes great-circle distance on a sphere of mean
 * earth radius, converts speed and distance units, and converts between latitude/longitude and UTM
 * with series expansions on the WGS84 ellipsoid. convertToUTM and convertToLL share the ellipsoid
 * constants and centralMeridian, so changing one of these changes both directions.
 */
package com.dranobex.android.util;

import com.google.android.maps.GeoPoint;

/**
 * Distances, unit conversions and UTM conversions on the WGS84 ellipsoid.
 */
public class GeographicUtils
{
	private static final double EARTH_RADIUS = 6371000;
	private static final double A = 6378137;
	private static final double E2 = 0.00669437999014;
	private static final double EP2 = E2 / (1 - E2);
	private static final double K0 = 0.9996;
	private static final double M1 = 1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2 * E2 * E2 / 256;

	/** @return the great-circle distance in metres */
	public static double geographicDistance(double lat1, double lon1, double lat2, double lon2)
	{
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		// Haversine formula. min(1, ...) keeps rounding from pushing asin out of its domain for
		// nearly antipodal points.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	public static double geographicDistance(GeoPoint p1, GeoPoint p2)
	{
		// GeoPoint stores microdegrees, so 52500000 becomes 52.5 degrees.
		return geographicDistance(p1.getLatitudeE6() / 1E6, p1.getLongitudeE6() / 1E6, p2.getLatitudeE6() / 1E6, p2.getLongitudeE6() / 1E6);
	}

	public static double kilometersToMiles(double km)
	{
		return km / 1.609344;
	}

	public static double metersPerSecondToKph(double mps)
	{
		return mps * 3.6;
	}

	public static UtmCoordinate convertToUTM(double lat, double lon)
	{
		// Six-degree zones are counted from 180 W. Longitude 13.4 gives floor(193.4 / 6) + 1 = 33,
		// whose central meridian is 32 * 6 - 180 + 3 = 15.
		int zone = (int) Math.floor((lon + 180) / 6) + 1;
		double phi = Math.toRadians(lat);
		double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
		double n = A / Math.sqrt(1 - E2 * sin * sin);
		double t = tan * tan;
		double c = EP2 * cos * cos;
		double a = cos * Math.toRadians(lon - centralMeridian(zone));
		double m = A * (M1 * phi
				- (3 * E2 / 8 + 3 * E2 * E2 / 32 + 45 * E2 * E2 * E2 / 1024) * Math.sin(2 * phi)
				+ (15 * E2 * E2 / 256 + 45 * E2 * E2 * E2 / 1024) * Math.sin(4 * phi)
				- (35 * E2 * E2 * E2 / 3072) * Math.sin(6 * phi));
		double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + 500000;
		double northing = K0 * (m + n * tan * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
		// Southern latitudes get a 10,000,000 m false northing so northings stay positive, and the
		// south flag records this for the inverse.
		return new UtmCoordinate(easting, lat < 0 ? northing + 10000000 : northing, zone, lat < 0);
	}

	/** @return {latitude, longitude} in degrees */
	public static double[] convertToLL(UtmCoordinate utm)
	{
		double x = utm.getEasting() - 500000;
		// Removes the 500,000 m false easting and any southern false northing before inverting the
		// series.
		double y = utm.south ? utm.northing - 10000000 : utm.northing;
		double mu = y / K0 / (A * M1);
		double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
		double n1 = A / Math.sqrt(1 - E2 * sin * sin);
		double t1 = tan * tan;
		double c1 = EP2 * cos * cos;
		double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
		double d = x / (n1 * K0);
		double lat = phi1 - (n1 * tan / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lon = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
		return new double[] { Math.toDegrees(lat), centralMeridian(utm.zone) + Math.toDegrees(lon) };
	}

	private static double centralMeridian(int zone)
	{
		// Centre of the zone in degrees: zone 1 spans -180 to -174, so its centre is -177.
		return (zone - 1) * 6 - 180 + 3;
	}
}
