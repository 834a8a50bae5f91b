/*
 * Tests trip recording, the trip screens and patrol paths against a local DranobexServer, for a
 * user whose trips are fetched into the MyTripManager singleton before each test. Screens are
 * built with Robolectric and communicate through intent extras: NextScreen codes in result
 * intents, trip ids in trip, and picture URIs in picdata. GPS fixes go through the shadow
 * LocationManager after GPSManager starts, and uploads are checked by polling the server's stored
 * XML for a trip. Errors are observed by subscribing to service 1, and some tests render overlays
 * into bitmaps under native graphics to check drawn pixels.
 */
package com.dranobex.android.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.app.ApplicationManager;
import com.dranobex.android.app.DataLoadedListener;
import com.dranobex.android.app.ExistingServiceException;
import com.dranobex.android.app.GPSManager;
import com.dranobex.android.app.MyTripManager;
import com.dranobex.android.app.PatrolManager;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.app.overlay.MyTripOverlay;
import com.dranobex.android.app.overlay.PatrolPathOverlay;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.service.ErrorService;
import com.dranobex.android.model.MyTrip;
import com.dranobex.android.model.MyTripPoint;
import com.dranobex.android.model.PatrolPath;
import com.dranobex.android.model.User;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowAlertDialog;

import server.DranobexServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripsTest
{
	private DranobexServer server;
	private MyTripManager trips;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loadAlicesTrips() throws Exception
	{
		server = new DranobexServer(0);
		server.start();
		System.setProperty(Defaults.SERVER_PROPERTY, server.getBaseUrl());
		SessionManager.initialize(app).persistUser(new User("alice", "alice123"));
		trips = MyTripManager.getInstance();
		// The manager is reached through getInstance, so reload clears it first; without that,
		// trips from an earlier test would still be listed.
		reload();
	}

	private void reload() throws InterruptedException
	{
		trips.clear();
		CountDownLatch loaded = new CountDownLatch(1);
		trips.getTripsFromServer(listener(loaded));
		// Only onDataLoadComplete counts down, so a failed load shows up as this 10 second wait
		// returning false.
		assertTrue(loaded.await(10, TimeUnit.SECONDS));
	}

	@After
	public void stop()
	{
		GPSManager.getInstance().stop();
		server.stop();
	}

	private static DataLoadedListener listener(final CountDownLatch done)
	{
		return new DataLoadedListener()
		{
			public void onDataLoadComplete()
			{
				done.countDown();
			}

			public void onDataLoadError()
			{
			}
		};
	}

	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 200 sleeps of 50 ms, about 10 seconds, idling the main looper each round so
		// main-thread callbacks run while waiting.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A picture as the camera or gallery result gives it to the screens: a URI in "picdata". */
	private String picture() throws Exception
	{
		// Each call writes a 16 by 16 PNG to the same cache file and returns its file URI as a
		// string.
		File f = new File(app.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(f))
		{
			Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(f).toString();
	}

	private static String text(android.app.Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void addTripTakesPictureThroughCameraAndCreatesItOnServer() throws Exception
	{
		AddTripController a = Robolectric.buildActivity(AddTripController.class, new Intent()).setup().get();
		((EditText) a.findViewById(R.id.txtTripName)).setText("Hills");
		// The record toggle is turned on before leaving for the camera; the rebuilt screen below
		// must still show it selected.
		a.findViewById(R.id.btnRecord).performClick();
		// Tapping the picture leaves for the camera: the result names screen 11, gives 15 as the
		// referring screen and carries the id of the new, not yet saved trip.
		a.findViewById(R.id.imgTripImg).performClick();
		Intent camera = shadowOf(a).getResultIntent();
		assertEquals(11, camera.getIntExtra("NextScreen", -1));
		assertEquals(15, camera.getIntExtra("referingscreen", -1));
		final String id = camera.getStringExtra("trip");

		// The screen is rebuilt as the camera's return would build it, with only the trip id and
		// the picture; the name typed before must come back from the trip.
		a = Robolectric.buildActivity(AddTripController.class, new Intent().putExtra("trip", id).putExtra("picdata", picture())).setup().get();
		assertEquals("Hills", text(a, R.id.txtTripName));
		assertTrue(a.findViewById(R.id.btnRecord).isSelected());
		a.findViewById(R.id.btnWithUrl).performClick();
		a.findViewById(R.id.btnSave).performClick();
		assertEquals(9, shadowOf(a).getResultIntent().getIntExtra("NextScreen", -1));

		// The upload can finish after the trip itself appears, so the wait also needs the image
		// element in the server's XML.
		await(() -> server.getTrip(id) != null && server.getTrip(id).contains("<image>"));
		String t = server.getTrip(id);
		assertTrue(t, t.contains("<name>Hills</name>") && t.contains("<status>A</status>") && t.contains("<privacy>V</privacy>"));
		// The new recording trip becomes the active one, and the earlier trip t1 drops to status
		// I.
		assertSame(trips.getTrip(id), trips.getActiveTrip());
		assertTrue(trips.isRecording());
		assertEquals("I", trips.getTrip("t1").getStatus());
	}

	@Test
	public void listShowsTheTripsAndHandsTheChoiceToTheCaller() throws Exception
	{
		MyTripsController a = Robolectric.buildActivity(MyTripsController.class).setup().get();
		LinearLayout list = a.findViewById(R.id.layoutWrapper);
		assertEquals(1, list.getChildCount());
		assertEquals("Coast run", ((TextView) list.getChildAt(0).findViewById(R.id.txtTripName)).getText().toString());
		// Only the active trip shows its active marker, and a row tap returns NextScreen 10 with
		// the trip id.
		assertTrue(list.getChildAt(0).findViewById(R.id.imgTripActive).isShown());
		list.getChildAt(0).performClick();
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(10, r.getIntExtra("NextScreen", -1));
		assertEquals("t1", r.getStringExtra("trip"));

		// back on the list after another screen, each trip is listed once
		ActivityController<MyTripsController> c = Robolectric.buildActivity(MyTripsController.class).setup();
		a = c.pause().stop().restart().resume().get();
		assertEquals(1, ((LinearLayout) a.findViewById(R.id.layoutWrapper)).getChildCount());
		a.findViewById(R.id.btnAdd).performClick();
		// The Add button hands the caller NextScreen 15, the add-trip screen.
		assertEquals(15, shadowOf(a).getResultIntent().getIntExtra("NextScreen", -1));
	}

	@Test
	public void detailSavesEditsOnPauseButNotAfterCancel() throws Exception
	{
		ActivityController<MyTripDetailController> c = detail("t1");
		EditText name = c.get().findViewById(R.id.txtTripName);
		// The focus listener is called by hand with true before the text changes, as a real focus
		// change would.
		name.getOnFocusChangeListener().onFocusChange(name, true);
		name.setText("Coast walk");
		c.get().findViewById(R.id.btnOff).performClick();
		c.pause();
		// Edits are saved on pause: the server holds the new name followed by the unchanged
		// summary.
		await(() -> server.getTrip("t1").contains("<name>Coast walk</name><summary>Weekend along the bay</summary>"));
		assertTrue(server.getTrip("t1").contains("<status>I</status>"));
		assertFalse(trips.hasActiveTrip());

		c = detail("t1");
		name = c.get().findViewById(R.id.txtTripName);
		name.getOnFocusChangeListener().onFocusChange(name, true);
		name.setText("Thrown away");
		c.get().findViewById(R.id.btnCancel).performClick();
		c.pause();
		// Cancel discards the edit, so the later pause leaves the name saved above.
		assertEquals("Coast walk", trips.getTrip("t1").getName());

		c = detail("t1");
		c.get().findViewById(R.id.btnVisible).performClick();
		c.pause();
		await(() -> server.getTrip("t1").contains("<status>V</status>"));

		// a picked picture goes to its own trip only, and a cancelled one to none
		Intent picked = new Intent().putExtra("trip", "t1").putExtra("picdata", picture());
		// This screen is cancelled, so its picture must not be stored; the plain detail screen
		// that follows must not pick it up either.
		c = Robolectric.buildActivity(MyTripDetailController.class, picked).setup();
		c.get().findViewById(R.id.btnCancel).performClick();
		c.pause();
		detail("t1").pause();
		assertNull(trips.getTrip("t1").getImageUrl());
		// Only a screen that gets the picture and pauses without cancelling stores it, as the
		// picdata URI string; t2 keeps no image.
		Robolectric.buildActivity(MyTripDetailController.class, picked).setup().pause();
		assertEquals(picked.getStringExtra("picdata"), trips.getTrip("t1").getImageUrl());
		MyTrip other = trip("t2");
		detail("t2").pause();
		assertNull(other.getImageUrl());
	}

	/** A trip of this phone that the server does not know. */
	private MyTrip trip(String id)
	{
		MyTrip t = new MyTrip();
		t.setTripId(id);
		t.setStatus("I");
		t.setPrivacy("A");
		trips.addTrip(t);
		return t;
	}

	@Test
	public void pointWithPictureIsUploadedAndItsPictureLoadsBackForEditing() throws Exception
	{
		final List<android.app.Activity> paused = new ArrayList<android.app.Activity>();
		// Records each paused activity, to show that the last point screen really went through
		// onPause, which triggers the upload.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			public void onActivityPaused(android.app.Activity a) { paused.add(a); }
			public void onActivityCreated(android.app.Activity a, android.os.Bundle b) {}
			public void onActivityStarted(android.app.Activity a) {}
			public void onActivityResumed(android.app.Activity a) {}
			public void onActivityStopped(android.app.Activity a) {}
			public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) {}
			public void onActivityDestroyed(android.app.Activity a) {}
		});
		// With GPS started, a fix 0.006 degrees north of the base point is in place before the
		// first point screen opens.
		fix(gps(), 0.006, 0);
		ActivityController<ReportPointController> c = Robolectric.buildActivity(ReportPointController.class).setup();
		((EditText) c.get().findViewById(R.id.txtPointName)).setText("Dropped");
		// A cancelled point must not be uploaded; the count checked below allows for the Pier
		// point only.
		c.get().findViewById(R.id.btnCancel).performClick();
		c.pause();
		// the map's Add passes the user's position
		c = Robolectric.buildActivity(ReportPointController.class, new Intent().putExtra("lat", 37.79).putExtra("lon", -122.4)).setup();
		((EditText) c.get().findViewById(R.id.txtPointName)).setText("Pier");
		((EditText) c.get().findViewById(R.id.txtPointSummary)).setText("Fish market");
		// The gallery button leaves with NextScreen 12; the text typed so far has to survive until
		// the picture comes back.
		c.get().findViewById(R.id.btnGallery).performClick();
		assertEquals(12, shadowOf(c.get()).getResultIntent().getIntExtra("NextScreen", -1));
		c.pause();
		// Built with only the picture, the screen must restore the summary entered before the
		// gallery trip.
		c = Robolectric.buildActivity(ReportPointController.class, new Intent().putExtra("picdata", picture())).setup();
		assertEquals("Fish market", text(c.get(), R.id.txtPointSummary));
		c.pause();
		assertTrue(paused.contains(c.get()));
		await(() -> server.getTrip("t1").contains("<data_count>2</data_count>"));

		// a later session gets the point from the server and loads its picture when it is edited
		reload();
		// A fresh load must bring the Pier point back from the server; its type is 2 and its
		// latitude 37.79 from the intent, not from the GPS fix.
		trips.loadTripPoints("t1", 37.786, -122.391, 1, 15);
		await(() -> trips.getTrip("t1").isPopulated());
		MyTripPoint pier = null;
		for (MyTripPoint p : trips.getTrip("t1").getPoints())
			pier = "Pier".equals(p.getName()) ? p : pier;
		assertEquals(2, pier.getType());
		assertEquals(37.79, pier.getLat(), 1e-5);
		assertTrue(server.getTrip("t1").contains("<data_count>2</data_count>"));

		// Editing by point id loads the picture asynchronously; the looper is idled so the
		// drawable is set before it is read.
		c = Robolectric.buildActivity(ReportPointController.class, new Intent().putExtra("pointedit", pier.getPointId())).setup();
		final MyTripPoint edited = pier;
		await(() -> edited.getImage() != null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((ImageView) c.get().findViewById(R.id.imgTripPointImg)).getDrawable());
		assertEquals("Pier", text(c.get(), R.id.txtPointName));
	}

	/** What the error service (1) is given from now on. */
	private static List<Response> errors() throws Exception
	{
		try
		{
			// Service 1 may already be published by an earlier test; the exception is ignored so
			// that subscribing still happens.
			ApplicationManager.getInstance().publishService(1, new ErrorService());
		}
		catch (ExistingServiceException alreadyThere)
		{
		}
		// A copy-on-write list, so the polling test thread can read it while responses are
		// appended to it.
		final List<Response> errors = new java.util.concurrent.CopyOnWriteArrayList<Response>();
		ApplicationManager.getInstance().subscribeToService(1, errors::add);
		return errors;
	}

	private LocationManager gps() throws Exception
	{
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled on the shadow before GPSManager starts, so the start has an
		// active GPS provider.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		GPSManager.getInstance().start(app);
		return lm;
	}

	private static void fix(LocationManager lm, double north, long seconds)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// Latitude is the base 37.78 plus north; 0.002 degrees is about 222 m, since one degree of
		// latitude is about 111 km.
		l.setLatitude(37.78 + north);
		l.setLongitude(-122.39);
		l.setTime(1000000000000L + seconds * 1000);
		// Time and elapsed realtime both come from seconds, so the spacing between fixes matches
		// the seconds passed in.
		l.setElapsedRealtimeNanos(seconds * 1000000000L);
		shadowOf(lm).simulateLocation(l);
		// simulateLocation posts to the main looper; idling delivers the fix before the next one
		// is made.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordingLogsGpsFixesByDistanceAndTimeAndUploadsThem() throws Exception
	{
		LocationManager lm = gps();
		trips.startRecording();
		for (int i = 0; i < 9; i++)
			fix(lm, i * 0.002, i * 30);
		fix(lm, 0.01604, 242); // 4 m from the last logged fix
		fix(lm, 0.0169, 245); // 100 m in 5 s: sooner than the interval at that speed
		fix(lm, 0.026, 300); // 1.1 km: logged as the start of a new line
		// Of the twelve fixes, those at 242 s and 245 s are dropped, leaving ten points: S marks
		// the start of a line and A a point that continues it.
		StringBuilder states = new StringBuilder();
		for (MyTripPoint p : trips.getActiveTrip().getPoints())
			states.append(p.getState());
		assertEquals("SAAAAAAAAS", states.toString());
		await(() -> server.getTrip("t1").contains("<points_count>13</points_count>"));

		trips.stopRecording();
		assertFalse(trips.isRecording());
		await(() -> server.getTrip("t1").contains("<status>V</status>"));

		// points that do not reach the server go with a later upload
		final List<Response> errors = errors();
		// Pointing the app at a path that isn't served makes every upload of this second session
		// fail into the error service.
		System.setProperty(Defaults.SERVER_PROPERTY, server.getBaseUrl() + "/down");
		trips.startRecording();
		for (int i = 0; i < 10; i++)
			fix(lm, 0.03 + i * 0.002, 400 + i * 30);
		await(() -> errors.size() >= 2); // the status and the points
		System.setProperty(Defaults.SERVER_PROPERTY, server.getBaseUrl());
		// stopRecording runs on every poll, so the stop and its upload are retried until the
		// server holds 23 points: the 13 before plus the 10 recorded while uploads failed.
		await(() -> {
			trips.stopRecording();
			return server.getTrip("t1").contains("<points_count>23</points_count>");
		});

		MapView map = map(37790000, -122390000, 15);
		// Pixel positions of the first two logged fixes, 37.78 and 37.782, on a map centred at
		// 37.79.
		Point from = map.getProjection().toPixels(new GeoPoint(37780000, -122390000), null);
		Point to = map.getProjection().toPixels(new GeoPoint(37782000, -122390000), null);
		Bitmap drawn = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		new MyTripOverlay(app.getResources(), null).draw(new Canvas(drawn), map, false);
		// A non-transparent pixel halfway between them shows that the overlay drew the line
		// joining those points.
		assertTrue(Color.alpha(drawn.getPixel(from.x, (from.y + to.y) / 2)) > 0);
	}

	@Test
	public void mapShowsTheActiveTripsBarThatPausesRecordsAndAddsAPoint() throws Exception
	{
		SessionManager.getInstance().forceLogin();
		LocationManager lm = gps();
		// A fix is in place before the map opens, and the trip bar shows the active trip's name.
		fix(lm, 0, 0);
		ActivityController<MainMapController> c = Robolectric.buildActivity(MainMapController.class).setup();
		final MainMapController map = c.get();
		assertEquals("Coast run", text(map, R.id.txtMyTripName));
		map.findViewById(R.id.btnRecord).performClick();
		// Advancing the looper 100 ms runs the work the record button schedules before the server
		// is polled for status A.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		await(() -> server.getTrip("t1").contains("<status>A</status>"));

		// while the trip records, the still map goes on refreshing
		final int bobs = MainFlowTest.reportedByBob(37.7805, -122.3905);
		await(() -> MainFlowTest.holds(bobs));
		// The trip callout button keeps its active background while recording.
		assertEquals(R.drawable.active_callout_btn_default, shadowOf(map.findViewById(R.id.btnMyTripCallout).getBackground()).getCreatedFromResId());

		// One more fix 222 m on; pausing then has to set status V and upload, giving a count of 4
		// on the server.
		fix(lm, 0.002, 30);
		map.findViewById(R.id.btnRecord).performClick();
		assertFalse(trips.isRecording());
		await(() -> server.getTrip("t1").contains("<status>V</status>") && server.getTrip("t1").contains("<points_count>4</points_count>"));
		map.findViewById(R.id.btnRecord).performClick();
		assertTrue(trips.isRecording());
		// Add on the map leads to NextScreen 16, the point screen.
		map.findViewById(R.id.btnAdd).performClick();
		assertEquals(16, shadowOf(map).getResultIntent().getIntExtra("NextScreen", -1));
		c.pause().stop().destroy();
	}

	private MapView map(int latE6, int lonE6, int zoom)
	{
		MapView map = new MapView(app, null);
		// Laying the view out at 480 by 800 gives the projection a size, so toPixels maps onto the
		// test bitmaps; the centre is in microdegrees.
		map.layout(0, 0, 480, 800);
		map.getController().setCenter(new GeoPoint(latE6, lonE6));
		map.getController().setZoom(zoom);
		return map;
	}

	private static ActivityController<MyTripDetailController> detail(String tripId)
	{
		return Robolectric.buildActivity(MyTripDetailController.class, new Intent().putExtra("trip", tripId)).setup();
	}

	private static MyTripDetailController deleteConfirmed(String tripId)
	{
		MyTripDetailController a = detail(tripId).get();
		a.findViewById(R.id.btnDeleteTrip).performClick();
		// Confirms the delete in the alert dialog, then idles the looper so the click's posted
		// work runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void deleteAfterConfirmationRemovesTripHereAndOnServer() throws Exception
	{
		MyTripDetailController a = deleteConfirmed("t1");
		// The trip leaves the manager only after the server's answer, so the test polls for it.
		await(() -> trips.getTrip("t1") == null);
		assertNull(server.getTrip("t1"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void deleteRefusedByServerKeepsTripAndReportsTheError() throws Exception
	{
		final List<Response> errors = errors();
		// A local-only trip, so the server answers the delete with an unknown-trip error.
		trip("never-sent");
		MyTripDetailController a = deleteConfirmed("never-sent");
		await(() -> errors.size() == 1);
		assertTrue(((ErrorResponse) errors.get(0)).getError().getDetails().contains("Unknown trip"));
		// On that refusal the trip stays in the manager and the screen stays open.
		assertNotNull(trips.getTrip("never-sent"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void patrolPathsOfTheVisibleAreaAreFetchedAndDrawnWhileShown() throws Exception
	{
		MapView map = map(37780000, -122400000, 16);
		PatrolManager.getInstance().clear();
		CountDownLatch loaded = new CountDownLatch(1);
		// The latch counts down when PatrolManager reports a completed load.
		PatrolManager.getInstance().addListener(listener(loaded));
		PatrolPathOverlay overlay = new PatrolPathOverlay(app);
		// This first draw triggers the fetch for the visible area and is expected to complete the
		// load; nothing is drawn yet.
		overlay.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)), map, false);
		assertTrue(loaded.await(10, TimeUnit.SECONDS));
		ArrayList<PatrolPath> paths = PatrolManager.getInstance().getPaths();
		assertEquals(1, paths.size());
		assertEquals("FF3366", paths.get(0).getBaseColor());

		Point a = map.getProjection().toPixels(paths.get(0).getPoints().get(0).getPoint(), null);
		Point b = map.getProjection().toPixels(paths.get(0).getPoints().get(1).getPoint(), null);
		Bitmap shown = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(shown), map, false);
		// Color.parseColor gives an opaque colour, so the midpoint of the path's first segment
		// must be exactly the path's base colour.
		assertEquals(Color.parseColor("#FF3366"), shown.getPixel((a.x + b.x) / 2, (a.y + b.y) / 2));

		// With MAPDISPLAYPATROL off, the same draw leaves that pixel fully transparent, value 0.
		app.getSharedPreferences("DranobexMapSettings", 0).edit().putBoolean("MAPDISPLAYPATROL", false).commit();
		Bitmap hidden = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(hidden), map, false);
		assertEquals(0, hidden.getPixel((a.x + b.x) / 2, (a.y + b.y) / 2));
	}
}
