/*
 * Runs the real service against simulated GPS fixes and checks which traps it broadcasts, the
 * sound and vibration of an alert, and how stored settings filter alerts. Setup logs a user in,
 * empties the trap list, restarts GPS and records each TRAP_NEARBY broadcast as a list of trap
 * ids. Traps and fixes are placed due north of one point, measured in miles, with each fix heading
 * north. Each fix is stamped after the looper has moved one second forward, then delivered by
 * idling the main looper.
 */
package com.dranobex.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Vibrator;

import com.dranobex.android.R;
import com.dranobex.android.app.GPSManager;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.app.SoundManager;
import com.dranobex.android.app.SoundThemeManager;
import com.dranobex.android.app.TrapManager;
import com.dranobex.android.controller.TrapBroadcastReceiver;
import com.dranobex.android.controller.TrapNotificationListener;
import com.dranobex.android.model.Trap;
import com.dranobex.android.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest
{
	/**
	 * MILE turns miles into degrees of latitude: 1609.344 m per mile over about 111195 m per
	 * degree. For example, 0.3 miles is about 0.00434 degrees.
	 */
	private static final double LAT = 37.7749, LON = -122.4194, MILE = 1609.344 / 111195;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One list of ids per broadcast received, in arrival order.
	 */
	private final List<List<Integer>> sent = new ArrayList<List<Integer>>();
	/**
	 * Filled by the create listener, so each media player the app makes is recorded.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private ServiceController<DranobexService> service;
	private TrapManager traps;

	@Before
	public void start() throws Exception
	{
		SessionManager session = SessionManager.initialize(app);
		session.persistUser(new User("alice", "secret"));
		session.forceLogin();
		traps = TrapManager.getInstance();
		traps.addTrapsToList(new ArrayList<Trap>(), LAT, LON, 10);
		SoundThemeManager.getInstance(app).setCurrentTheme(null);
		// Every media source reports a 100 ms duration and no preparation delay, so players can
		// prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// The permission is granted before GPS starts, and GPS is stopped first so no state from
		// an earlier test carries over.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		GPSManager.getInstance().stop();
		GPSManager.getInstance().start(app);
		app.registerReceiver(new TrapBroadcastReceiver(new TrapNotificationListener()
		{
			public void onActiveTrapUpdate(ArrayList<Trap> list)
			{
				List<Integer> ids = new ArrayList<Integer>();
				for (Trap t : list)
					ids.add(t.getId());
				sent.add(ids);
			}

			public void updateSpeedAndDirection(float speed, int bearing)
			{
			}

			public void updateDynamicArcAndRadius(int arc, float radius)
			{
			}
		}), new IntentFilter("com.dranobex.android.TRAP_NEARBY"), Context.RECEIVER_NOT_EXPORTED);
		// The service is created and started only once the receiver is listening, so its first
		// broadcasts are recorded.
		service = Robolectric.buildService(DranobexService.class).create().startCommand(0, 1);
	}

	@After
	public void stop()
	{
		service.destroy();
		GPSManager.getInstance().stop();
	}

	/**
	 * Puts a trap northMiles north of the origin and adds it to the manager.
	 */
	private Trap trap(int id, int type, double northMiles, int num)
	{
		Trap t = new Trap();
		t.setId(id);
		t.setType(type);
		t.setNum(num);
		t.setLat(LAT + northMiles * MILE);
		t.setLng(LON);
		traps.addTrap(t);
		return t;
	}

	private void drive(double northMiles, float speed)
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT + northMiles * MILE);
		fix.setLongitude(LON);
		fix.setSpeed(speed);
		fix.setBearing(0);
		// Moving the clock one second before stamping keeps each fix newer than the last.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
	}

	private List<Integer> last()
	{
		// Throws if no broadcast has arrived yet.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void drivingTowardsATrapSendsItAndPlaysItsSound() throws Exception
	{
		// a stopped sound manager gives way to a new one
		SoundManager.getInstance().stop();
		Trap near = trap(1, 0, 0.3, 0);
		trap(2, 0, 3, 0);
		trap(3, 0, -0.3, 0);
		// A mile south, trap 3 is 0.7 miles ahead and trap 1 is 1.3 miles ahead, and neither is
		// sent.
		drive(-1, 20);
		assertEquals(Arrays.asList(), last());
		assertTrue(players.isEmpty());

		// At the origin, trap 1 is 0.3 miles ahead, trap 3 is 0.3 miles behind and trap 2 is 3
		// miles away, so only trap 1 is sent.
		drive(0, 20);
		assertEquals(Arrays.asList(1), last());
		assertNotNull(DranobexService.hasTrapBeenSent(near));
		// Waits up to 100 × 20 ms, 2 seconds, for the first player to reach STARTED.
		for (int i = 0; i < 100 && (players.isEmpty() || players.get(0).getState() != ShadowMediaPlayer.State.STARTED); i++)
			Thread.sleep(20);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(R.raw.lp, players.get(0).getSourceResId());
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// After acknowledgement, the next fix marks the trap as a popup and makes no new player.
		DranobexService.acknowledgePopup(near);
		drive(0.1, 20);
		assertTrue(DranobexService.hasTrapBeenSent(near).isPopup());
		assertEquals(1, players.size());
	}

	@Test
	public void settingsFilterTheAlertedTraps()
	{
		trap(1, 0, 0.3, 0);
		trap(2, 2, 0.2, 0);
		trap(3, 1, 0.1, 0);
		SharedPreferences.Editor e = app.getSharedPreferences("DranobexSettings", 0).edit();
		e.putBoolean("SOUNDS", false).commit();
		// With sounds off, the traps come back nearest first.
		drive(0, 5);
		// red light cameras alert above 25 mph only
		assertEquals(Arrays.asList(2, 1), last());

		// With these filters and no minimum speed, only trap 3 remains, now at 8 speed units.
		e.putInt("LPFILTER", 2).putInt("SCFILTER", 1).putInt("RLMINSPEED", 0).commit();
		drive(0, 8);
		assertEquals(Arrays.asList(3), last());

		// 0.4 km instead of 0.5 mi
		e.putInt("LPFILTER", 0).putInt("SCFILTER", 0).putInt("UNITS", 0).putInt("ALERTDISTANCE", 0).commit();
		// Asks for a new evaluation without a new fix, and idling the looper delivers the
		// broadcast.
		DranobexService.forceTrapUpdate();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(3, 2), last());
	}
}
