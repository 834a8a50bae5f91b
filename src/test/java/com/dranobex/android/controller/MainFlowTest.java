/*
 * Drives the app from launch to the map and back under Robolectric, against a local DranobexServer
 * that the app finds through the "dranobex.server" system property. A Host launches and advances
 * activities: the tests treat step() as the activity that comes up next, with null once none is
 * left, and run(ms) as letting the app work for that long. Every test starts logged out, and the
 * Host's screens are closed after it. Helpers log in through the chooser, feed GPS positions,
 * report traps as a second user through the app's own message path, and poll until a condition
 * holds.
 */
package com.dranobex.android.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.dranobex.android.Host;
import com.dranobex.android.R;
import com.dranobex.android.activity.preference.HelpAndFeedbackPreferenceScreen;
import com.dranobex.android.app.ApplicationManager;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.app.TrapManager;
import com.dranobex.android.app.UserLoginException;
import com.dranobex.android.app.message.HttpMessage;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.response.SimpleMapResponse;
import com.dranobex.android.app.response.SystemMessageResponse;
import com.dranobex.android.app.overlay.DynamicTrapsOverlay;
import com.dranobex.android.app.overlay.RouteOverlay;
import com.dranobex.android.model.Route;
import com.dranobex.android.model.SearchResult;
import com.dranobex.android.model.User;
import com.dranobex.android.parser.SimpleMapResponseParser;
import com.dranobex.android.util.XmlWriter;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.DranobexServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.StartIfNeeded.class)
public class MainFlowTest
{
	/**
	 * Static, so a single server serves the whole class; it is started before the first test and
	 * stopped after the last.
	 */
	private static DranobexServer server;
	private final Host host = new Host();

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new DranobexServer(0);
		server.start();
		// The app reads its server address from this property, so it must be set before any
		// activity starts.
		System.setProperty("dranobex.server", server.getBaseUrl());
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
		// Cleared so the address does not leak into test classes that run after this one.
		System.clearProperty("dranobex.server");
	}

	@Before
	public void loggedOut()
	{
		// Robolectric gives each test a new application, so the session is initialized against it
		// and then logged out; every test then starts at the chooser rather than the map.
		SessionManager.initialize(RuntimeEnvironment.getApplication()).logout();
	}

	@After
	public void closeScreens()
	{
		host.close();
	}

	/** Launches the app as the launcher does, logs in through the chooser and returns the map. */
	private Activity logIn(String user, String password) throws Exception
	{
		// Launched with MAIN and LAUNCHER, as the home screen would; the splash comes up first and
		// then the same MainController returns.
		Activity main = host.launch(MainController.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(host.step() instanceof SplashController);
		assertSame(main, host.step());
		ListView chooser = (ListView) main.findViewById(R.id.listViewContainer);
		// The chooser row picks the path: a null user clicks row 2 and skips the login form, and a
		// named user clicks row 0 and gets the login screen.
		int row = user == null ? 2 : 0;
		chooser.performItemClick(chooser.getAdapter().getView(row, null, chooser), row, row);
		if (user != null)
		{
			Activity login = host.step();
			((EditText) login.findViewById(R.id.editName)).setText(user);
			((EditText) login.findViewById(R.id.editPasswd)).setText(password);
			login.findViewById(R.id.buttonLogin).performClick();
			// A good login hands control back to the same MainController before the
			// getting-started screen.
			assertSame(main, host.step());
		}
		assertTrue(host.step() instanceof GettingStartedController);
		host.top().findViewById(R.id.btnGettingStartedContinue).performClick();
		assertSame(main, host.step());
		// Continuing from getting started returns to main once more, and the step after that must
		// be the map.
		Activity map = host.step();
		assertTrue(map instanceof MainMapController);
		return map;
	}

	/**
	 * Builds a GPS position at the given latitude on a fixed longitude, heading north (bearing 0)
	 * at the given speed in m/s, stamped with the current wall and elapsed times, and delivers it
	 * through the shadow LocationManager; run(1500) then gives the map time to react before the
	 * caller checks anything.
	 */
	private void fix(Activity screen, double lat, float speed) throws Exception
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-122.3977);
		l.setSpeed(speed);
		l.setBearing(0);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		host.run(1500);
	}

	/**
	 * A bare position with no speed, time or bearing, for handing straight to onLocationChanged
	 * instead of going through the LocationManager.
	 */
	private static Location at(double lat)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-122.3977);
		return l;
	}

	/**
	 * Polls at most 200 rounds; each round runs the host for 100 ms and sleeps 40 ms of real time
	 * so that replies on other threads can arrive, about 8 s of real time at worst. The final
	 * assert fails the test if the condition never came true.
	 */
	private void until(BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			host.run(100);
			Thread.sleep(40);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * True once TrapManager holds the trap id. A UserLoginException from getTrap counts as not yet
	 * held, so until keeps polling instead of failing.
	 */
	static boolean holds(int trap)
	{
		try
		{
			return TrapManager.getInstance().getTrap(trap) != null;
		}
		catch (UserLoginException e)
		{
			return false;
		}
	}

	/** What another user's app sends: bob reports a trap at lat/lon; returns the id the server gives it. */
	static int reportedByBob(double lat, double lon) throws Exception
	{
		final Response[] reply = new Response[1];
		final CountDownLatch done = new CountDownLatch(1);
		// Takes bob's auth-only XML and splices trap type 3 and the coordinates in right after the
		// opening params tag.
		String bob = XmlWriter.authOnly(new User("bob", "bob1234")).replace("<params>", "<params><typeid>3</typeid><lat>" + lat + "</lat><lng>" + lon + "</lng>");
		// Sent as message 9 through the same asynchronous path the app uses; the callback stores
		// the reply and releases the latch.
		ApplicationManager.getInstance().handleAsyncMessage(new HttpMessage(9, new SimpleMapResponseParser(), "http://www.speedmap.example/api/trapservid.php", bob), (m, r) -> {
			reply[0] = r;
			done.countDown();
		});
		// Waits at most 10 s for the server's answer.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The reply is read as a SimpleMapResponse whose "id" property is the server's number for
		// the new trap.
		return Integer.parseInt(((SimpleMapResponse) reply[0]).getProperty("id"));
	}

	/** The maps' redraw loops still running. */
	static long redrawing()
	{
		// Counts live threads whose outermost stack frame belongs to a nested or anonymous class
		// of MainMapController, that is, threads whose entry point is declared there. Tests
		// compare this count before and after a session.
		return Thread.getAllStackTraces().values().stream()
				.filter(s -> s.length > 0 && s[s.length - 1].getClassName().startsWith(MainMapController.class.getName() + "$")).count();
	}

	private void back() throws Exception
	{
		// A down and then an up event, so that handlers that react to either one see a full press.
		host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void demoAndRealLoginReachTheMapWithTheServersTraps() throws Exception
	{
		// A null user takes the demo row of the chooser.
		Activity map = logIn(null, null);
		assertTrue(SessionManager.getInstance().isDemo());
		// A stationary position near the server's seeded traps makes the map fetch them.
		fix(map, 37.7801, 0);
		until(() -> holds(12));
		assertEquals("2nd St & Howard St", TrapManager.getInstance().getTrap(12).getAddress());
		// Bob's trap is added on the server after the first fetch; until then waits for the map to
		// fetch it as well.
		int bobs = reportedByBob(37.7805, -122.3980);
		until(() -> holds(bobs));
		// fixes away from the traps above: once the map has fetched there, a fix a few metres on
		// asks for nothing while low memory holds back timed requests
		int there = reportedByBob(37.8501, -122.3978);
		((MainMapController) map).onLocationChanged(at(37.85));
		until(() -> holds(there));
		int near = reportedByBob(37.8502, -122.3979);
		// Low memory is raised before a position only a few metres from the previous one.
		map.onLowMemory();
		((MainMapController) map).onLocationChanged(at(37.85005));
		// Low memory is raised again every 100 ms for about 2.5 s while the host runs, and the
		// trap reported nearby must still not have been fetched.
		for (int i = 0; i < 25; i++)
		{
			map.onLowMemory();
			host.run(100);
			Thread.sleep(100);
		}
		assertFalse(holds(near));
		// the map's refresh runs on the UI thread, held here
		Thread.sleep(4000);
		// After 4 s of real time with the host not run, the trap is still absent; once until runs
		// the host, it arrives.
		assertFalse(holds(near));
		until(() -> holds(near));
		// the user leaves the map and comes back to it: it fetches traps again
		Instrumentation app = ReflectionHelpers.getField(map, "mInstrumentation");
		// The order pause, stop, restart, start, resume is the lifecycle of leaving a screen and
		// returning to it; the trap reported afterwards must then be fetched.
		app.callActivityOnPause(map);
		app.callActivityOnStop(map);
		app.callActivityOnRestart(map);
		app.callActivityOnStart(map);
		app.callActivityOnResume(map);
		int later = reportedByBob(37.8503, -122.3980);
		until(() -> holds(later));
		// True if any of the map's overlays is a DynamicTrapsOverlay.
		boolean drawn = false;
		for (Overlay o : ((MapView) map.findViewById(R.id.map)).getOverlays())
			drawn |= o instanceof DynamicTrapsOverlay;
		assertTrue(drawn);
		// After menu item 99, one more activity comes up and then none, so the logIn that follows
		// starts the app from the launcher again.
		shadowOf(map).clickMenuItem(99);
		assertNotNull(host.step());
		assertNull(host.step());

		// A real account in the same test reaches the map and replaces the demo session.
		logIn("alice", "alice123");
		assertEquals("alice", SessionManager.getInstance().getUser().getUserName());
		assertFalse(SessionManager.getInstance().isDemo());
	}

	@Test
	public void eachMenuItemReachesItsScreenAndComesBack() throws Exception
	{
		// Counted before logging in, so the end of the test can wait for the count to come back
		// down to it.
		long loops = redrawing();
		Activity map = logIn("alice", "alice123");
		Class<?>[] screens = { SoundThemeController.class, NearbyTrapsController.class, MyTripsController.class,
				SettingsPreferenceController.class, MapDisplaySettingsController.class, HelpAndFeedbackPreferenceScreen.class };
		// Menu item ids pair with the screens above by index.
		int[] items = { 1, 7, 6, 9, 8, 10 };
		for (int i = 0; i < items.length; i++)
		{
			shadowOf(map).clickMenuItem(items[i]);
			// The first step after a menu item is not checked; the second must be the screen that
			// the item maps to.
			host.step();
			assertEquals(screens[i], host.step().getClass());
			back();
			// After back, one step is skipped, and the next must be the map again, reopened for
			// the next item.
			host.step();
			map = host.step();
			assertTrue(map instanceof MainMapController);
		}
		// a message for the user is shown by the map now open, and by none of those closed before
		ApplicationManager.getInstance().postToQueue(3, new SystemMessageResponse("Dranobex", "Hello", null, null));
		// Flushing queue 3 delivers the posted message now rather than waiting.
		ApplicationManager.getInstance().flushQueue(3);
		host.run(100);
		assertTrue(ShadowDialog.getLatestDialog() instanceof PopupDialog);
		// A dialog's context wraps its activity; none of the shown dialogs may belong to a
		// destroyed activity, such as a map closed earlier in the loop.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(((Activity) ((ContextWrapper) d.getContext()).getBaseContext()).isDestroyed());
		shadowOf(map).clickMenuItem(2);
		// Menu item 2 opens the report-trap dialog on the map.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ReportTrapDialog);
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(map).clickMenuItem(5);
		SearchDialog search = (SearchDialog) ShadowDialog.getLatestDialog();
		// two routes asked for on one map, then cleared: no route is left drawn
		for (int i = 0; i < 2; i++)
		{
			// Each pass asks for a route and then delivers one to the map directly.
			search.findViewById(R.id.btnRoute).performClick();
			((MainMapController) map).onRoute(new Route());
			host.run(100);
		}
		search.findViewById(R.id.btnClearRoute).performClick();
		for (Overlay o : ((MapView) map.findViewById(R.id.map)).getOverlays())
			assertFalse(o instanceof RouteOverlay);
		// Reads the current sound setting, defaulting to true, so the check below holds whatever
		// the starting value.
		boolean sounds = map.getSharedPreferences("DranobexSettings", 0).getBoolean("SOUNDS", true);
		shadowOf(map).clickMenuItem(3);
		// Menu item 3 flips SOUNDS.
		assertEquals(!sounds, map.getSharedPreferences("DranobexSettings", 0).getBoolean("SOUNDS", true));
		shadowOf(map).clickMenuItem(99);
		host.step();
		assertNull(host.step());
		// Waits until the map's redraw threads started in this test have ended.
		until(() -> redrawing() == loops);
	}

	@Test
	public void eachScreenTheMapAsksForOpensAndComesBack() throws Exception
	{
		Activity map = logIn("alice", "alice123");
		SearchResult place = new SearchResult();
		place.setName("Blue Cafe");
		// Each result carries a NextScreen code and that screen's extras; they pair with the
		// screen classes by index.
		Intent[] results = { new Intent().putExtra("NextScreen", 6).putExtra("trap", 12),
				new Intent().putExtra("NextScreen", 10).putExtra("trip", "t1"),
				new Intent().putExtra("NextScreen", 14).putExtra("lat", 37.78).putExtra("lon", -122.39).putExtra("traptype", 2).putExtra("zoomlevel", 15),
				new Intent().putExtra("NextScreen", 16).putExtra("lat", 37.78).putExtra("lon", -122.39),
				new Intent().putExtra("NextScreen", 17).putExtra("searchresult", place),
				new Intent().putExtra("NextScreen", 18) };
		Class<?>[] screens = { TrapMapDetailController.class, MyTripDetailController.class, PlaceTrapController.class,
				ReportPointController.class, SearchController.class, RouteDisplayController.class };
		// Trap 12 must be fetched before the first result names it.
		fix(map, 37.7801, 0);
		until(() -> holds(12));
		for (int i = 0; i < results.length; i++)
		{
			// The map finishes with a result, and the activity two steps later must be the screen
			// named by its NextScreen code.
			map.setResult(Activity.RESULT_OK, results[i]);
			map.finish();
			host.step();
			assertEquals(screens[i], host.step().getClass());
			back();
			host.step();
			map = host.step();
			assertTrue(map instanceof MainMapController);
		}
	}

	@Test
	public void aDriveTowardsATrapRaisesItsAlertOnTheMap() throws Exception
	{
		Activity map = logIn("alice", "alice123");
		// Popups are switched on before driving, so that an alert can show as a dialog.
		map.getSharedPreferences("DranobexSettings", 0).edit().putBoolean("DISPLAYPOPUP", true).commit();
		// The drive starts at 37.7700 going north at 20 m/s; the second position, at 37.7760, is
		// 0.006 degrees or about 670 m further north, towards the area where trap 12 is fetched.
		fix(map, 37.7700, 20);
		until(() -> holds(12));
		fix(map, 37.7760, 20);
		until(() -> ShadowDialog.getLatestDialog() instanceof ReportTrapCalloutDialog);
	}

	@Test
	public void aMainControllerRecreatedAfterLogoutAndARefusedLoginStaysLoggedOut() throws Exception
	{
		Activity map = logIn("alice", "alice123");
		// After the map finishes with NextScreen 13, the next activity is main, showing its
		// chooser.
		map.setResult(Activity.RESULT_OK, new Intent().putExtra("NextScreen", 13));
		map.finish();
		Activity main = host.step();
		ListView chooser = (ListView) main.findViewById(R.id.listViewContainer);
		// Row 0 leads to the login form.
		chooser.performItemClick(chooser.getAdapter().getView(0, null, chooser), 0, 0);
		Activity login = host.step();
		((EditText) login.findViewById(R.id.editName)).setText("alice");
		((EditText) login.findViewById(R.id.editPasswd)).setText("wrong");
		login.findViewById(R.id.buttonLogin).performClick();
		// The login button becomes enabled again once the refusal has come back.
		until(() -> login.findViewById(R.id.buttonLogin).isEnabled());
		back();
		assertSame(main, host.step());
		// the activity is recreated from its saved state: no login is forced and the map stays shut
		Bundle saved = new Bundle();
		((MainController) main).onSaveInstanceState(saved);
		// setup(saved) rebuilds the activity from the bundle that the old one saved.
		ActivityController<MainController> again = Robolectric.buildActivity(MainController.class, new Intent(Intent.ACTION_MAIN)).setup(saved);
		assertFalse(SessionManager.getInstance().isLoggedIn());
		// The rebuilt activity starts nothing for a result, so neither a login nor the map opens.
		assertNull(shadowOf(again.get()).getNextStartedActivityForResult());
		// This controller was built outside the Host, so it is torn down here by hand.
		again.pause().stop().destroy();
	}

	@Test
	public void backKeepsTheAppRunningUntilQuit() throws Exception
	{
		logIn("alice", "alice123");
		// Back from the map returns to main, which shows the background-service dialog.
		back();
		Activity main = host.step();
		BackgroundServiceDialog dialog = (BackgroundServiceDialog) ShadowDialog.getLatestDialog();
		// The dialog's buttons are reached by position: the first child of its content view holds
		// them, and the third one is clicked.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(2).performClick();
		assertTrue(main.isFinishing());
		assertNull(host.step());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 2 is left behind, and its pending intent carries RESTART=true.
		Intent reopen = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
		assertTrue(reopen.getBooleanExtra("RESTART", false));

		// A fresh Host started with that intent goes straight to the map, with no chooser or
		// login.
		Host again = new Host();
		again.launch(MainController.class, reopen);
		Activity map = again.step();
		assertTrue(map instanceof MainMapController);
		shadowOf(map).clickMenuItem(99);
		again.step();
		assertNull(again.step());
		// Quitting from the reopened map also removes notification 2.
		assertNull(shadowOf(nm).getNotification(2));
	}
}
