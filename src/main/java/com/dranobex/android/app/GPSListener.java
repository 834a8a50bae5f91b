package com.dranobex.android.app;

import android.location.Location;

/**
 * Told of each new position fix.
 */
public interface GPSListener
{
	void onLocationChanged(Location location);
}
