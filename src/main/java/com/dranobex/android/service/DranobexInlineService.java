/*
 * Turns each location fix into map updates and trap alerts. onLocationChanged reads the alert
 * settings and, unless the service is in the background, broadcasts speed and alert-area data. It
 * then keeps the traps that lie within the alert radius, inside the arc ahead and past their
 * type's filter. Traps that newly enter are vibrated for, sounds repeat at the chosen interval,
 * and the id list is broadcast only when it changed. The notified map and lastSent carry state
 * from one fix to the next, and all public methods are synchronized on this object.
 */
package com.dranobex.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Vibrator;

import com.dranobex.android.Defaults;
import com.dranobex.android.app.GPSListener;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.SoundManager;
import com.dranobex.android.app.TrapManager;
import com.dranobex.android.app.UserLoginException;
import com.dranobex.android.model.Trap;
import com.dranobex.android.util.GeographicUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Checks each fix against TrapManager's traps: the traps in the alert area that the settings let
 * through are sent to the map (com.dranobex.android.TRAP_NEARBY) and alerted by sound and
 * vibration when they enter it.
 */
public class DranobexInlineService implements GPSListener
{
	private static final String LOGNAME = "DranobexInlineService";
	public static final String ACTION_TRAP_NEARBY = "com.dranobex.android.TRAP_NEARBY";
	/** Settings key prefixes of the trap types 0..6. */
	private static final String[] TYPE_KEYS = { "LP", "RL", "SC", "HP", "CC", "MC", "CP" };
	/** Seconds between repeated sounds, by ALERTINTERVAL. */
	private static final int[] REPEAT_SECONDS = { 5, 10, 15 };
	/** Width in degrees of the dynamic alert area ahead; a full circle below 10 km/h. */
	private static final int DYNAMIC_ARC = 90;
	private static final int FILTER_CONFIRMED = 1, FILTER_NONE = 2;

	/** A trap that was sent, and whether its popup was shown. */
	public static class TrapNotified
	{
		private boolean popup;
		/**
		 * Time in milliseconds of the last sound; it is 0 until the first alert sets it.
		 */
		private long lastAlert;

		public boolean isPopup()
		{
			return popup;
		}
	}

	private final Context context;
	/**
	 * Keyed by trap id. It holds exactly the traps alerted since they last entered the area.
	 */
	private final HashMap<Integer, TrapNotified> notified = new HashMap<Integer, TrapNotified>();
	private ArrayList<Integer> lastSent;
	private Location lastLocation;

	public DranobexInlineService(Context context)
	{
		this.context = context;
	}

	public synchronized TrapNotified hasTrapBeenSent(Trap trap)
	{
		return notified.get(trap.getId());
	}

	public synchronized void acknowledgePopup(Trap trap)
	{
		TrapNotified tn = notified.get(trap.getId());
		if (tn != null)
			tn.popup = true;
	}

	public synchronized void forceTrapUpdate()
	{
		// Clearing lastSent makes the rerun broadcast the trap list even if it has not changed.
		lastSent = null;
		if (lastLocation != null)
			onLocationChanged(lastLocation);
	}

	public synchronized void onLocationChanged(Location location)
	{
		lastLocation = location;
		SharedPreferences pref = context.getSharedPreferences("DranobexSettings", Context.MODE_PRIVATE);
		boolean miles = pref.getInt("UNITS", 1) == 1;
		// The settings show alert distance n as entry n + 1 in the chosen units.
		int distance = pref.getInt("ALERTDISTANCE", 1) + 1;
		// Treated as kilometres: imperial entries are multiplied by 1.609344, and the check below
		// compares radius * 1000 with a distance in metres.
		float radius = (float) (miles ? Defaults.ALERT_INTERVAL_IMPERIAL[distance] * 1.609344 : Defaults.ALERT_INTERVAL_METRIC[distance]);
		double kph = GeographicUtils.metersPerSecondToKph(location.getSpeed());
		// With the dynamic setting on, a bearing and at least 10 km/h, only traps within 45
		// degrees either side of the heading count; otherwise the whole circle counts.
		int arc = pref.getBoolean("DYNAMICALERT", true) && location.hasBearing() && kph >= 10 ? DYNAMIC_ARC : 360;
		if (!DranobexService.background)
		{
			send(new Intent().putExtra("notificationtype", 2).putExtra("speed", location.getSpeed()).putExtra("direction", (int) location.getBearing()));
			send(new Intent().putExtra("notificationtype", 3).putExtra("arc", arc).putExtra("radius", radius));
		}

		ArrayList<Trap> active = new ArrayList<Trap>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		try
		{
			for (Trap trap : TrapManager.getInstance().getNearbyTraps(Integer.MAX_VALUE, location.getLatitude(), location.getLongitude()))
			{
				float[] result = new float[2];
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), trap.getLat(), trap.getLng(), result);
				if (result[0] > radius * 1000)
					continue;
				// Angle between the heading and the bearing to the trap, folded into 0..180. For a
				// heading of 350 and a bearing of 10: (-340 + 540) % 360 - 180 = 20 degrees.
				double off = Math.abs(((result[1] - location.getBearing()) % 360 + 540) % 360 - 180);
				if ((arc == 360 || off <= arc / 2) && alertable(pref, trap, miles, kph))
				{
					active.add(trap);
					ids.add(trap.getId());
				}
			}
		}
		catch (UserLoginException e)
		{
			// A login failure leaves active and ids empty, so the code below clears notified and
			// sends an empty list unless an empty one was the last sent.
			Log.e(LOGNAME, "User not logged in or sessionmanager not initialized");
		}

		// Forgets traps that left the area, so a trap that enters again is treated as new and
		// vibrates again.
		notified.keySet().retainAll(ids);
		long now = System.currentTimeMillis();
		// Without AUDIBLE the interval is Long.MAX_VALUE, so a trap sounds only when it enters;
		// ALERTINTERVAL 2 gives 15000 ms between sounds.
		long repeat = pref.getBoolean("AUDIBLE", false) ? REPEAT_SECONDS[pref.getInt("ALERTINTERVAL", 2)] * 1000L : Long.MAX_VALUE;
		for (Trap trap : active)
		{
			TrapNotified tn = notified.get(trap.getId());
			if (tn == null)
			{
				tn = new TrapNotified();
				notified.put(trap.getId(), tn);
				// Vibrates once per entry. Type 3 defaults to neither vibration nor sound unless
				// its settings say otherwise.
				if (pref.getBoolean(TYPE_KEYS[trap.getType()] + "VIBRATION", trap.getType() != 3))
					((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
			}
			else if (now - tn.lastAlert < repeat)
			{
				continue;
			}
			tn.lastAlert = now;
			if (pref.getBoolean("SOUNDS", true) && pref.getBoolean(TYPE_KEYS[trap.getType()] + "AUDIBLE", trap.getType() != 3))
				SoundManager.getInstance().playTrapSound(context, trap);
		}
		// ids keeps the order of TrapManager's list, so the same traps in a new order also count
		// as a change.
		if (!ids.equals(lastSent))
		{
			lastSent = ids;
			send(new Intent().putExtra("notificationtype", 1).putIntegerArrayListExtra("traps", ids));
		}
	}

	/** The trap type's filter and, for red light cameras, the minimum speed. */
	private boolean alertable(SharedPreferences pref, Trap trap, boolean miles, double kph)
	{
		// A filter of 0, or any value other than 1 and 2, lets the trap through. A filter of 1
		// needs a confidence of at least 2.
		int filter = pref.getInt(TYPE_KEYS[trap.getType()] + "FILTER", 0);
		if (filter == FILTER_NONE || (filter == FILTER_CONFIRMED && trap.getConfidence() < 2))
			return false;
		// The minimum speed is looked up for every trap but used only for type 1, compared in the
		// units the user chose.
		int minSpeed = (miles ? Defaults.RED_LIGHT_MIN_SPEED_IMPERIAL : Defaults.RED_LIGHT_MIN_SPEED_METRIC)[pref.getInt("RLMINSPEED", 1)];
		return trap.getType() != 1 || (miles ? GeographicUtils.kilometersToMiles(kph) : kph) >= minSpeed;
	}

	private void send(Intent intent)
	{
		// setPackage limits delivery to receivers in this app's own package.
		context.sendBroadcast(intent.setAction(ACTION_TRAP_NEARBY).setPackage(context.getPackageName()));
	}
}
