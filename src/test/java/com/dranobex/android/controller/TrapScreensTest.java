/*
 * Exercises the trap screens and dialogs against a local DranobexServer while a user is logged in.
 * Before each test the server's URL is published under Defaults.SERVER_PROPERTY, ErrorService is
 * published as service 1 with a listener collecting its responses into errors, and loadTraps fills
 * TrapManager with the server's traps within 3 miles of LAT/LON. Tests build activities with
 * Robolectric, click their views and then read back views, toasts or the server's trap counts,
 * polling with await where work finishes off the test thread. After each test the subscription is
 * removed, GPS is stopped and the server shut down.
 */
package com.dranobex.android.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.app.ApplicationManager;
import com.dranobex.android.app.ExistingServiceException;
import com.dranobex.android.app.GPSManager;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.app.TrapManager;
import com.dranobex.android.app.message.HttpMessage;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.response.TrapResponse;
import com.dranobex.android.app.service.ErrorService;
import com.dranobex.android.app.service.ServiceListener;
import com.dranobex.android.model.Trap;
import com.dranobex.android.model.User;
import com.dranobex.android.parser.TrapResponseParser;
import com.dranobex.android.util.XmlWriter;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.DranobexServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrapScreensTest
{
	/**
	 * Centre used both for loading traps and as the position handed to the place-trap screen.
	 */
	private static final double LAT = 37.7801, LON = -122.3977;
	private DranobexServer server;
	private final List<Response> errors = new ArrayList<Response>();
	/**
	 * The method reference is created once, when the field is set, so the very same listener
	 * object can be removed again in stop.
	 */
	private final ServiceListener errorListener = errors::add;

	@Before
	public void loginAndLoadTraps() throws Exception
	{
		server = new DranobexServer(0);
		server.start();
		System.setProperty(Defaults.SERVER_PROPERTY, server.getBaseUrl());
		login("alice", "alice123");
		try
		{
			// ApplicationManager is reached through getInstance, so service 1 may already be
			// published by an earlier test; that exception is ignored so the subscription below
			// still happens.
			ApplicationManager.getInstance().publishService(1, new ErrorService());
		}
		catch (ExistingServiceException published)
		{
		}
		ApplicationManager.getInstance().subscribeToService(1, errorListener);
		loadTraps();
	}

	@After
	public void stop() throws Exception
	{
		// Unsubscribing stops a later test's error responses from landing in this instance's list.
		ApplicationManager.getInstance().removeSubscription(1, errorListener);
		GPSManager.getInstance().stop();
		server.stop();
	}

	private static void login(String name, String password) throws Exception
	{
		SessionManager.initialize(RuntimeEnvironment.getApplication()).persistUser(new User(name, password));
		SessionManager.getInstance().forceLogin();
	}

	/** What the map does every few seconds: the server's traps within 3 miles go to TrapManager. */
	private static List<Trap> loadTraps() throws Exception
	{
		final List<Trap> loaded = new ArrayList<Trap>();
		final CountDownLatch done = new CountDownLatch(1);
		// The callback adds the parsed traps and counts down the latch; the test thread waits up
		// to 10 seconds for it and fails if it never comes.
		ApplicationManager.getInstance().handleAsyncMessage(new HttpMessage(2, new TrapResponseParser(), "http://www.alerts.example/api/alrtserv.php",
				XmlWriter.requestAllTrapsInArea(LAT, LON, 3)), (msg, res) -> {
					loaded.addAll(((TrapResponse) res).getTraps());
					done.countDown();
				});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Hands TrapManager a fresh copy, so whatever it does with its list leaves the returned
		// list as loaded.
		TrapManager.getInstance().addTrapsToList(new ArrayList<Trap>(loaded), LAT, LON, 3);
		return loaded;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Sleeps up to 200 times 50 ms, about 10 seconds, without idling the main looper; the
		// looper is idled once afterwards, so a condition that needs a main-thread post becomes
		// true only at the final check.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	private static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static Activity detail(int trapId)
	{
		// setup runs create, start and resume; the trap id is passed in the trap extra.
		return Robolectric.buildActivity(TrapMapDetailController.class, new Intent().putExtra("trap", trapId)).setup().get();
	}

	private static Location fix(double lat, double lon)
	{
		// Only latitude and longitude are set; the provider name is the sole other field.
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	@Test
	public void nearbyTrapsListServerTrapsNearestFirstInUsersUnitsAndRowReturnsItsId()
	{
		Intent at14 = new Intent().putExtra("lat", 37.7760).putExtra("lon", -122.3950);
		// The intent puts the user at a point about 0.32 miles from the second-nearest trap; rows
		// are expected in order of distance.
		ActivityController<NearbyTrapsController> shown = Robolectric.buildActivity(NearbyTrapsController.class, at14).setup();
		Activity miles = shown.get();
		LinearLayout rows = miles.findViewById(R.id.layoutWrapper);
		assertEquals(4, rows.getChildCount());
		// left and come back to, it still lists each trap once
		shown.pause().stop().restart().resume();
		assertEquals(4, rows.getChildCount());
		assertEquals("Live Police", text(rows.getChildAt(0), R.id.txtTrapType));
		assertEquals("Townsend St", text(rows.getChildAt(0), R.id.txtDestinationAddress));
		assertEquals("approx 0.32 mi away", text(rows.getChildAt(1), R.id.txtDistanceAway));

		// Setting UNITS to 0 switches the next screen to kilometres: the same distance, 0.32 mi
		// times about 1.609, reads as 0.51 km.
		miles.getSharedPreferences("DranobexSettings", 0).edit().putInt("UNITS", 0).commit();
		Activity km = Robolectric.buildActivity(NearbyTrapsController.class, at14).setup().get();
		LinearLayout kmRows = km.findViewById(R.id.layoutWrapper);
		assertEquals("approx 0.51 km away", text(kmRows.getChildAt(1), R.id.txtDistanceAway));

		// Tapping a row finishes the list with NextScreen 6 and that row's trap id, 12 for the
		// second row.
		kmRows.getChildAt(1).findViewById(R.id.layoutTrapDetail).performClick();
		Intent result = shadowOf(km).getResultIntent();
		assertEquals(6, result.getIntExtra("NextScreen", 0));
		assertEquals(12, result.getIntExtra("trap", 0));
		assertTrue(km.isFinishing());
	}

	@Test
	public void trapDetailShowsServerTrapAndLiveDistanceAndYesVoteRaisesItsCount() throws Exception
	{
		Activity screen = detail(12);
		assertEquals("Location: 2nd St & Howard St", text(screen.getWindow().getDecorView(), R.id.txtTrapLocation));
		assertEquals("Reported by: alice", text(screen.getWindow().getDecorView(), R.id.txtTrapReportedOriginal));
		assertEquals("Last report: bob", text(screen.getWindow().getDecorView(), R.id.txtTrapReportedLast));
		// A location update reaches the open screen, which rewrites the distance from the new fix;
		// from this point trap 12 is 0.32 miles away.
		GPSManager.getInstance().onLocationChanged(fix(37.7760, -122.3950));
		assertEquals("APPROX 0.32 MI AWAY", text(screen.getWindow().getDecorView(), R.id.txtDistanceAway));

		screen.findViewById(R.id.btnRate).performClick();
		Dialog vote = ShadowDialog.getLatestDialog();
		assertTrue(vote instanceof RateTrapDialog);
		// A yes vote goes to the server, whose count for trap 12 must reach 4, and the detail
		// screen finishes.
		vote.findViewById(R.id.btnYes).performClick();
		await(() -> server.getTrapNum(12) == 4);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void deleteRemovesOwnTrapAndServerRefusalReachesErrorService() throws Exception
	{
		// Trap 14 can be removed by this user, while the server refuses trap 13; both go through
		// the options menu item with id 1 and the confirm dialog.
		for (int trap : new int[] { 14, 13 })
		{
			Activity screen = detail(trap);
			shadowOf(screen).clickMenuItem(1);
			Dialog delete = ShadowDialog.getLatestDialog();
			assertTrue(delete instanceof DeleteTrapDialog);
			delete.findViewById(R.id.btnYes).performClick();
		}
		// Only the refusal of trap 13 produces an error response, so exactly one arrives;
		// getTrapNum then reports -1 for the deleted trap 14.
		await(() -> errors.size() == 1);
		assertEquals(-1, server.getTrapNum(14));
		assertEquals(1, server.getTrapNum(13));
		assertEquals("Only the user who reported a trap can remove it", ((ErrorResponse) errors.get(0)).getError().getDetails());
		// The toast with the server's message is posted to the main looper, so it only shows after
		// this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Only the user who reported a trap can remove it", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownTrapClosesDetailWithError()
	{
		// Only create is run: an unknown id already makes onCreate finish the screen and show the
		// trap id error toast.
		Activity screen = Robolectric.buildActivity(TrapMapDetailController.class, new Intent().putExtra("trap", 999)).create().get();
		assertTrue(screen.isFinishing());
		assertEquals(screen.getString(R.string.trap_id_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void placeTrapConfirmReportsTypeAtMapCentreAndRejectSendsNothing() throws Exception
	{
		Intent extras = new Intent().putExtra("lat", LAT).putExtra("lon", LON).putExtra("traptype", 5).putExtra("zoomlevel", 15);
		Activity rejected = Robolectric.buildActivity(PlaceTrapController.class, extras).setup().get();
		// Reject finishes the screen without sending a trap.
		rejected.findViewById(R.id.btnReject).performClick();
		assertTrue(rejected.isFinishing());

		Activity screen = Robolectric.buildActivity(PlaceTrapController.class, extras).setup().get();
		((MapView) screen.findViewById(R.id.map)).getController().setCenter(new GeoPoint(37781000, -122399000));
		screen.findViewById(R.id.btnConfirm).performClick();
		// The trap is only known to be stored once the server holds six traps; loadTraps then
		// fetches it back.
		await(() -> server.getTrapCount() == 6);
		Trap placed = loadTraps().stream().filter(t -> t.getType() == 5).findFirst().get();
		assertEquals(37.781, placed.getLat(), 1e-6);
		assertEquals(-122.399, placed.getLng(), 1e-6);
		assertEquals("alice", placed.getOriginalUser());
		// The stored address is the map centre's coordinates written to four decimals.
		assertEquals("37.7810, -122.3990", placed.getAddress());

		// Without a traptype extra, create alone finishes the screen with the post error toast.
		Activity noType = Robolectric.buildActivity(PlaceTrapController.class, new Intent().putExtra("lat", LAT).putExtra("lon", LON)).create().get();
		assertTrue(noType.isFinishing());
		assertEquals(noType.getString(R.string.post_trap_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void calloutShowsEachTrapWithMapPictureAndOffersDeleteOnlyForOwnTrap() throws Exception
	{
		// Fine location permission is granted before GPSManager.start, and the fix below places
		// the user 0.32 miles from trap 12.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		GPSManager.getInstance().start(RuntimeEnvironment.getApplication());
		GPSManager.getInstance().onLocationChanged(fix(37.7760, -122.3950));
		Activity map = Robolectric.buildActivity(Activity.class).setup().get();
		TrapManager traps = TrapManager.getInstance();
		// A plain Activity hosts the callout in place of the map; the first row is trap 12 and the
		// second trap 13.
		ReportTrapCalloutDialog callout = new ReportTrapCalloutDialog(map, Arrays.asList(traps.getTrap(12), traps.getTrap(13)));
		callout.show();
		LinearLayout rows = callout.findViewById(R.id.layoutMainDialog);
		assertEquals(2, rows.getChildCount());
		View own = rows.getChildAt(0);
		assertTrue(text(own, R.id.txtTrapLocation).startsWith("Last report: bob "));
		assertEquals("APPROX 0.32 MI AWAY", text(own, R.id.txtDistanceAway));
		// The map picture reaches its ImageView asynchronously, so the test polls for a drawable.
		await(() -> ((ImageView) own.findViewById(R.id.imgMapImg)).getDrawable() != null);

		// Tapping the icon on trap 13 opens nothing, so the callout is still the latest dialog; on
		// trap 12 it opens the delete dialog.
		rows.getChildAt(1).findViewById(R.id.imgMapIcon).performClick();
		assertSame(callout, ShadowDialog.getLatestDialog());
		own.findViewById(R.id.imgMapIcon).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DeleteTrapDialog);
		// A down vote asks for confirmation; answering No in that dialog still has to bring the
		// server's count for trap 12 to 2.
		own.findViewById(R.id.btnVoteDown).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
		await(() -> server.getTrapNum(12) == 2);
	}

	@Test
	public void demoUserCannotVote() throws Exception
	{
		// Logs in as the demo account, after which every voting control and menu item must be
		// hidden.
		login(Defaults.DEMO_USERNAME, Defaults.DEMO_PASSWORD);
		assertEquals(View.INVISIBLE, detail(12).findViewById(R.id.btnRate).getVisibility());
		RoboMenu menu = new RoboMenu();
		// With the demo account, onPrepareOptionsMenu adds no items, so the menu stays empty.
		detail(12).onPrepareOptionsMenu(menu);
		assertEquals(0, menu.size());
		ReportTrapCallout callout = new ReportTrapCallout(RuntimeEnvironment.getApplication(), TrapManager.getInstance().getTrap(12));
		assertEquals(View.INVISIBLE, callout.findViewById(R.id.btnVoteUp).getVisibility());
		assertEquals(View.INVISIBLE, callout.findViewById(R.id.btnVoteDown).getVisibility());
	}

	@Test
	public void reportTrapDialogListsTheSevenTypesAndPassesTheChosenOne()
	{
		final List<Integer> chosen = new ArrayList<Integer>();
		// chosen::add receives the trap type the dialog reports.
		ReportTrapDialog dialog = new ReportTrapDialog(Robolectric.buildActivity(Activity.class).setup().get(), chosen::add);
		dialog.show();
		LinearLayout rows = dialog.findViewById(R.id.layoutReportTrap);
		assertEquals(7, rows.getChildCount());
		assertEquals("Mobile Speed Camera", text(rows.getChildAt(1), R.id.txtTrapName));
		// The second row is the mobile speed camera, type 5; choosing it passes 5 once and
		// dismisses the dialog.
		rows.getChildAt(1).performClick();
		assertEquals(Arrays.asList(5), chosen);
		assertFalse(dialog.isShowing());
	}
}
