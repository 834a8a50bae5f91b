/*
 * Holds the traps received from the server by id, in the order they were first added, with every
 * access locked on the single instance. getInstance refuses to hand that instance out unless a
 * session exists and is logged in. addTrapsToList replaces all held traps inside a circle with a
 * new batch, and getNearbyTraps sorts a copy by distance. The static icon lookup maps a trap's
 * type and confidence to a drawable.
 */
package com.dranobex.android.app;

import com.dranobex.android.R;
import com.dranobex.android.model.Trap;
import com.dranobex.android.util.GeographicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The traps the server sent, by id, for the logged-in user.
 */
public class TrapManager
{
	/**
	 * Converts the radius from miles, because the comparison below treats geographicDistance as
	 * metres.
	 */
	private static final double METRES_PER_MILE = 1609.344;

	/** Icons by trap type 0..6, then confidence 0..2. */
	private static final int[][] ICONS = {
		{ R.drawable.trap_0_0, R.drawable.trap_0_1, R.drawable.trap_0_2 },
		{ R.drawable.trap_1_0, R.drawable.trap_1_1, R.drawable.trap_1_2 },
		{ R.drawable.trap_2_0, R.drawable.trap_2_1, R.drawable.trap_2_2 },
		{ R.drawable.trap_3_0, R.drawable.trap_3_1, R.drawable.trap_3_2 },
		{ R.drawable.trap_4_0, R.drawable.trap_4_1, R.drawable.trap_4_2 },
		{ R.drawable.trap_5_0, R.drawable.trap_5_1, R.drawable.trap_5_2 },
		{ R.drawable.trap_6_0, R.drawable.trap_6_1, R.drawable.trap_6_2 } };

	private static TrapManager instance;

	private final LinkedHashMap<Integer, Trap> traps = new LinkedHashMap<Integer, Trap>();

	private TrapManager()
	{
	}

	public static synchronized TrapManager getInstance() throws UserLoginException
	{
		// Checked on every call, so a logged-out caller fails even after the instance exists.
		if (!SessionManager.isInitialized() || !SessionManager.getInstance().isLoggedIn())
		{
			throw new UserLoginException("User not logged in");
		}
		if (instance == null)
		{
			instance = new TrapManager();
		}
		return instance;
	}

	public static int getIconResourceId(Trap trap)
	{
		return getIconResourceId(trap.getType(), trap.getConfidence());
	}

	public static int getIconResourceId(int type, int level)
	{
		// Type picks the row and confidence the column; for example, type 3 with confidence 2
		// gives trap_3_2. Values outside 0..6 or 0..2 throw ArrayIndexOutOfBoundsException.
		return ICONS[type][level];
	}

	/** @return the trap, null when unknown */
	public synchronized Trap getTrap(int id)
	{
		return traps.get(id);
	}

	public synchronized ArrayList<Trap> getTraps()
	{
		// A copy, so callers can iterate it while the map changes.
		return new ArrayList<Trap>(traps.values());
	}

	public synchronized void addTrap(Trap trap)
	{
		// A repeated id replaces the earlier trap, and the LinkedHashMap keeps it at its first
		// position.
		traps.put(trap.getId(), trap);
	}

	/**
	 * The given traps are now all the traps within radius miles of lat/lon: the ones held there
	 * before are dropped.
	 */
	public synchronized void addTrapsToList(ArrayList<Trap> list, double lat, double lon, double radius)
	{
		// Removing through the iterator avoids ConcurrentModificationException.
		Iterator<Trap> i = traps.values().iterator();
		while (i.hasNext())
		{
			Trap t = i.next();
			// With radius 2 the limit is 3218.688 m: a trap 3000 m away is dropped and one 3500 m
			// away is kept.
			if (GeographicUtils.geographicDistance(lat, lon, t.getLat(), t.getLng()) <= radius * METRES_PER_MILE)
			{
				i.remove();
			}
		}
		for (Trap t : list)
		{
			// addTrap locks again on this, which Java allows, since the lock is re-entrant.
			addTrap(t);
		}
	}

	/** @return at most max traps, nearest to lat/lon first */
	public synchronized ArrayList<Trap> getNearbyTraps(int max, final double lat, final double lon)
	{
		ArrayList<Trap> all = getTraps();
		Collections.sort(all, new Comparator<Trap>()
		{
			public int compare(Trap a, Trap b)
			{
				// Distances are recomputed on every comparison rather than cached.
				return Double.compare(GeographicUtils.geographicDistance(lat, lon, a.getLat(), a.getLng()),
						GeographicUtils.geographicDistance(lat, lon, b.getLat(), b.getLng()));
			}
		});
		// The result is capped at the number of traps, so a max of 10 with 4 traps gives all 4.
		// The subList is copied so the result does not depend on the sorted list.
		return new ArrayList<Trap>(all.subList(0, Math.min(max, all.size())));
	}
}
