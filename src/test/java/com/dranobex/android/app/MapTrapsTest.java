/*
 * Checks TrapManager, DynamicTrapsOverlay drawn on a MapView with native graphics, and GPSManager.
 * Before each test the session is logged out and TrapManager.getInstance must throw
 * UserLoginException; then a user is stored and forced logged in, and the singleton store is
 * emptied for a 3-mile area around a fixed centre. Test traps sit due north of that centre, placed
 * in miles converted to degrees of latitude, so their distance is purely north-south.
 */
package com.dranobex.android.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dranobex.android.app.overlay.DynamicTrapsOverlay;
import com.dranobex.android.model.Trap;
import com.dranobex.android.model.User;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTrapsTest
{
	private static final double LAT = 37.7749, LON = -122.4194;
	private TrapManager traps;

	private static Trap trap(int id, double northMiles, int num)
	{
		Trap t = new Trap();
		t.setId(id);
		t.setType(5);
		t.setNum(num);
		t.setLat(LAT + northMiles * 1609.344 / 111195);
		t.setLng(LON);
		return t;
	}

	@Before
	public void login() throws Exception
	{
		SessionManager.initialize(RuntimeEnvironment.getApplication()).logout();
		try
		{
			TrapManager.getInstance();
			fail("a trap store while nobody is logged in");
		}
		catch (UserLoginException expected)
		{
		}
		User u = new User();
		u.setUserName("alice");
		u.setPassword("secret");
		SessionManager.getInstance().persistUser(u);
		SessionManager.getInstance().forceLogin();
		traps = TrapManager.getInstance();
		// An empty list for the area replaces whatever an earlier test left there, so each test
		// starts with no traps near the centre.
		traps.addTrapsToList(new ArrayList<Trap>(), LAT, LON, 3);
	}

	@Test
	public void trapIsDrawnWhereProjectedAndTapReachesListener() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView map = new MapView(activity, null);
		// The explicit measure and layout give the map a 480 by 800 size, which drawing and
		// projection need.
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 800);
		// GeoPoint takes microdegrees, so degrees are multiplied by 1E6 and truncated to int.
		map.getController().setCenter(new GeoPoint((int) (LAT * 1E6), (int) (LON * 1E6)));
		map.getController().setZoom(15);
		Trap t = trap(1, 0.2, 5);
		traps.addTrap(t);
		List<Trap> tapped = new ArrayList<Trap>();
		map.getOverlays().add(new DynamicTrapsOverlay(activity, tapped::addAll));

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		Point p = map.getProjection().toPixels(new GeoPoint((int) (t.getLat() * 1E6), (int) (t.getLng() * 1E6)), null);
		int icon = BitmapFactory.decodeResource(activity.getResources(), TrapManager.getIconResourceId(t)).getPixel(28, 28);
		// The test expects icon pixel (28, 28) to appear 28 px above the projected point, and no
		// icon colour 40 px below it.
		assertEquals(icon, bitmap.getPixel(p.x, p.y - 28));
		assertNotEquals(icon, bitmap.getPixel(p.x, p.y + 40));

		tap(map, p.x, p.y + 40);
		// A tap 40 px below the point reaches no trap.
		assertTrue(tapped.isEmpty());
		tap(map, p.x, p.y - 28);
		// A tap on the icon passes a list holding exactly this trap to the listener.
		assertEquals(Arrays.asList(t), tapped);
	}

	private static void tap(View v, int x, int y)
	{
		// Down and up at the same time and place make a single tap.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void trapsAreReplacedPerAreaAndListedNearestFirst()
	{
		// The first batch covers 3 miles: trap 1 at 0.5, trap 2 at 2.5 and trap 3 at 1.5 miles
		// south.
		traps.addTrapsToList(new ArrayList<Trap>(Arrays.asList(trap(1, 0.5, 0), trap(2, 2.5, 0), trap(3, -1.5, 0))), LAT, LON, 3);
		// The second batch covers only 1 mile, so trap 1 inside that mile is replaced by trap 4 at
		// 0.9, and traps 2 and 3 outside it remain.
		traps.addTrapsToList(new ArrayList<Trap>(Arrays.asList(trap(4, 0.9, 0))), LAT, LON, 1);
		assertNull(traps.getTrap(1));
		assertNotNull(traps.getTrap(4));

		List<Integer> ids = new ArrayList<Integer>();
		for (Trap t : traps.getNearbyTraps(2, LAT, LON))
			ids.add(t.getId());
		// With argument 2, trap 2 at 2.5 miles is left out, and trap 4 at 0.9 comes before trap 3
		// at 1.5.
		assertEquals(Arrays.asList(4, 3), ids);
	}

	@Test
	public void gpsFixAndSpeedReachListeners() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The fine location permission is granted before the GPS starts.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		GPSManager gps = GPSManager.getInstance();
		// Stopping first means GPSManager is not running at the next call, whatever an earlier
		// test left it in.
		gps.stop();
		try
		{
			gps.getLastLocation();
			fail("a fix before the GPS started");
		}
		catch (GPSNotRunningException expected)
		{
		}
		gps.start(app);
		List<Location> heard = new ArrayList<Location>();
		gps.addListener(heard::add);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		fix.setSpeed(12.5f);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling the main looper delivers the simulated location to GPSManager and its listeners.
		ShadowLooper.idleMainLooper();

		assertEquals(1, heard.size());
		assertEquals(LAT, heard.get(0).getLatitude(), 1e-9);
		// The speed is the value set on the location, 12.5.
		assertEquals(12.5, gps.getCurrentSpeed(), 1e-6);
		// Stopped so that the next test does not start with a running GPS.
		gps.stop();
	}
}
