package com.dranobex.android.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;

/**
 * Follows the GPS once started, keeps the last fix and tells every listener of each new fix.
 */
public class GPSManager implements LocationListener
{
	private static GPSManager instance;

	private LocationManager locationManager;
	private Location lastLocation;
	private final ArrayList<GPSListener> listeners = new ArrayList<GPSListener>();

	private GPSManager()
	{
	}

	public static synchronized GPSManager getInstance()
	{
		if (instance == null)
		{
			instance = new GPSManager();
		}
		return instance;
	}

	/** Asks for fixes every second; call from a thread with a Looper. */
	public void start(Context context) throws GPSNotRunningException
	{
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try
		{
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
			lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		catch (RuntimeException e)
		{
			throw new GPSNotRunningException("GPS unavailable: " + e.getMessage());
		}
		locationManager = lm;
	}

	public void stop()
	{
		if (locationManager != null)
		{
			locationManager.removeUpdates(this);
			locationManager = null;
		}
	}

	public boolean isGPSEnabled() throws GPSNotRunningException
	{
		checkRunning();
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** @return the last fix, null while there is none */
	public Location getLastLocation() throws GPSNotRunningException
	{
		checkRunning();
		return lastLocation;
	}

	/** @return metres per second at the last fix, 0 without one */
	public double getCurrentSpeed()
	{
		Location l = lastLocation;
		return l == null ? 0 : l.getSpeed();
	}

	public synchronized void addListener(GPSListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public synchronized void removeListener(GPSListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		lastLocation = location;
		ArrayList<GPSListener> copy;
		synchronized (this)
		{
			copy = new ArrayList<GPSListener>(listeners);
		}
		for (GPSListener listener : copy)
		{
			listener.onLocationChanged(location);
		}
	}

	private void checkRunning() throws GPSNotRunningException
	{
		if (locationManager == null)
		{
			throw new GPSNotRunningException("GPS not started");
		}
	}
}
