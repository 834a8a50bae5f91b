/*
 * Exercises search and routing against a local DranobexServer that is started anew for each test,
 * with a bare Activity as the context. The routing page's script does not run under Robolectric,
 * so the WebView shadow records the page that loaded and the thread that destroyed it, and the
 * test plays the script's part by calling the page's bridge methods on a thread of their own. Both
 * listeners put their answers on one blocking queue, which the tests read in order. Map helpers
 * measure a MapView, draw it into a bitmap and tap its markers.
 */
package com.dranobex.android.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.app.RouteManager;
import com.dranobex.android.app.SearchManager;
import com.dranobex.android.app.overlay.RouteOverlay;
import com.dranobex.android.app.overlay.SearchResultOverlay;
import com.dranobex.android.model.Route;
import com.dranobex.android.model.RoutePoint;
import com.dranobex.android.model.SearchResult;
import com.dranobex.android.routing.RouteListener;
import com.dranobex.android.search.SearchListener;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import server.DranobexServer;

/**
 * Native graphics make drawing into a Canvas real, which the map helpers and the image checks rely
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SearchAndRouteTest.PageShadow.class)
public class SearchAndRouteTest
{
	/** Keeps the WebView that loaded the routing page, whose script does not run here. */
	@Implements(WebView.class)
	public static class PageShadow extends ShadowWebView
	{
		/**
		 * Static, so that the test can reach the WebView the app created; it is replaced on each
		 * load.
		 */
		static PageShadow page;
		/**
		 * Reset on each load, so that a destroy left from an earlier page cannot satisfy the
		 * check.
		 */
		static Thread destroyedOn;

		@Implementation
		@Override
		protected void loadUrl(String url)
		{
			// The superclass call keeps getLastLoadedUrl and the registered bridge available
			// through this shadow.
			super.loadUrl(url);
			page = this;
			destroyedOn = null;
		}

		@Implementation
		@Override
		protected void destroy()
		{
			super.destroy();
			destroyedOn = Thread.currentThread();
		}
	}

	private DranobexServer server;
	private Activity host;
	/**
	 * Receives a result list, a Route, or an "error " string from either listener; tests cast what
	 * they take by what they expect.
	 */
	private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();

	private final SearchListener searchListener = new SearchListener()
	{
		public void onSearchError(String message)
		{
			answers.add("error " + message);
		}

		public void onSearchResult(ArrayList<SearchResult> results)
		{
			answers.add(results);
		}
	};

	private final RouteListener routeListener = new RouteListener()
	{
		public void onRoute(Route route)
		{
			answers.add(route);
		}

		public void onRouteError(String message)
		{
			answers.add("error " + message);
		}
	};

	@Before
	public void start() throws Exception
	{
		server = new DranobexServer(0);
		server.start();
		System.setProperty(Defaults.SERVER_PROPERTY, server.getBaseUrl());
		// A plain Activity that has been through setup stands as the context for the dialogs,
		// overlays and managers.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stop()
	{
		server.stop();
		System.clearProperty(Defaults.SERVER_PROPERTY);
	}

	@Test
	public void searchTypedInTheDialogShowsMarkersThatOpenTheDetailScreen() throws Exception
	{
		SearchDialog dialog = new SearchDialog(host);
		List<String> requests = new ArrayList<String>();
		dialog.setOnSearchListener(new SearchDialog.OnSearchListener()
		{
			public void onSearchRequest(String query)
			{
				requests.add(query);
				SearchManager.getInstance().clearSearchResults();
				SearchManager.getInstance().search(location(37.7801, -122.3977), 1, query, searchListener);
			}

			public void onClearSearchRequest()
			{
			}

			public void onRouteRequest(String from, String to)
			{
			}
		});
		dialog.show();
		((EditText) dialog.findViewById(R.id.editSearch)).setText("cafe");
		dialog.findViewById(R.id.btnSearch).performClick();
		@SuppressWarnings("unchecked")
		List<SearchResult> found = (List<SearchResult>) answers.poll(10, TimeUnit.SECONDS);
		assertEquals(1, found.size());
		// Enter in the field asks once a press, not for each of its key events
		dialog.show();
		EditText field = (EditText) dialog.findViewById(R.id.editSearch);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// Two requests: one from the button, and one from the Enter press, though its down and up
		// events both reached the field.
		assertEquals(2, requests.size());
		found = (List<SearchResult>) answers.poll(10, TimeUnit.SECONDS);
		assertEquals(1, found.size());
		SearchResult cafe = found.get(0);
		assertEquals("Blue Cafe", cafe.getName());

		List<SearchResult> selected = new ArrayList<SearchResult>();
		// The map is centred near the result and drawn once with the overlay; a tapped marker's
		// result goes into selected.
		MapView map = map(new SearchResultOverlay(host, selected::add), 37.7810, -122.3980);
		// the map's first draw searches its area again, adding to the results
		for (int i = 0; i < 200 && SearchManager.getInstance().getLastSearch().size() < 2; i++)
			Thread.sleep(50);
		openMarker(map, 37.7810, -122.3980);
		assertEquals(cafe, selected.get(0));

		// The detail screen is given the chosen result as an extra.
		SearchController detail = Robolectric.buildActivity(SearchController.class,
				new Intent(host, SearchController.class).putExtra("searchresult", cafe)).setup().get();
		assertEquals("1 Main St", ((TextView) detail.findViewById(R.id.txtAddress)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btnDial).getVisibility());
		waitForPicture((ImageView) detail.findViewById(R.id.imgSearchMap));
		detail.findViewById(R.id.btnDirectionTo).performClick();
		// The directions button finishes the detail screen with ShowSearch set in its result.
		assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("ShowSearch", false));

		// the map then opens the dialog on its directions tab, filled in
		dialog = new SearchDialog(host);
		dialog.show();
		// Tab index 1 is the second tab, the directions one.
		assertEquals(1, ((TabHost) dialog.findViewById(R.id.tabhost)).getCurrentTab());
		assertEquals("37.781,-122.398", ((EditText) dialog.findViewById(R.id.editToDirection)).getText().toString());
	}

	@Test
	public void routeHandedBackThroughTheBridgeIsDrawnAndListed() throws Exception
	{
		// Asks for a route between two lat,lon strings, for a map centred at 37.78,-122.39 at zoom
		// 15; the page then loads and waits for its script.
		RouteManager.getInstance().requestRoute(host, "37.7801,-122.3977", "37.781,-122.398", 37.78, -122.39, 15, routeListener);
		Object bridge = page("/route");
		// what googleroute.html does
		JSONObject json = new JSONObject(get("/route?from=" + URLEncoder.encode((String) call(bridge, "getFrom"), "UTF-8")
				+ "&to=" + URLEncoder.encode((String) call(bridge, "getTo"), "UTF-8")));
		// The summary, distance and time go in first, then each point, then end, in the order the
		// page's script would send them.
		call(bridge, "addRouteDetails", json.getString("summary"), json.getString("distance"), json.getString("time"));
		JSONArray points = json.getJSONArray("points");
		for (int i = 0; i < points.length(); i++)
		{
			JSONObject p = points.getJSONObject(i);
			call(bridge, "addPoint", p.getDouble("lat"), p.getDouble("lng"), p.getString("description"), p.getString("type"));
		}
		call(bridge, "end");

		// poll without a timeout: call waits for its thread, so the route must already be queued
		// by the time end returns.
		Route route = (Route) answers.poll();
		assertSame(route, RouteManager.getInstance().getRoute());
		assertDestroyedOnTheUiThread();

		List<RoutePoint> selected = new ArrayList<RoutePoint>();
		// The route overlay is drawn on a map centred on the destination, and its marker is opened
		// there.
		openMarker(map(new RouteOverlay(host, route, selected::add), 37.781, -122.398), 37.781, -122.398);
		assertEquals("Arrive at 37.781,-122.398", selected.get(0).getDescription());

		// Built without extras, the list screen still shows the route, so it reads the route that
		// RouteManager holds.
		RouteDisplayController list = Robolectric.buildActivity(RouteDisplayController.class).setup().get();
		assertEquals(json.getString("summary"), ((TextView) list.findViewById(R.id.routeDetails)).getText().toString());
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.layoutWrapper);
		assertEquals(2, rows.getChildCount());
		assertEquals("Head straight to 37.781,-122.398", ((TextView) rows.getChildAt(0).findViewById(R.id.txtRouteSummary)).getText().toString());
		for (int i = 0; i < 2; i++)
			waitForPicture((ImageView) rows.getChildAt(i).findViewById(R.id.imgMapImg));
	}

	@Test
	public void failuresReachTheListeners() throws Exception
	{
		// Place names instead of lat,lon pairs; the page answers with its error call, code 3,
		// which must reach the listener as is.
		RouteManager.getInstance().requestRoute(host, "Blue Cafe", "Harbor Coffee", 37.78, -122.39, 15, routeListener);
		call(page("/route"), "error", 3, "From and to must be given as lat,lon");
		assertEquals("error From and to must be given as lat,lon", answers.poll());
		assertDestroyedOnTheUiThread();

		// With the server stopped, the search must fail and report an error rather than a result.
		server.stop();
		SearchManager.getInstance().search(location(37.7801, -122.3977), 1, "cafe", searchListener);
		assertTrue(((String) answers.poll(10, TimeUnit.SECONDS)).startsWith("error"));
	}

	private static Location location(double lat, double lon)
	{
		Location l = new Location("test");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/** The bridge of the page just loaded, which must ask the replacement server's service. */
	private Object page(String service)
	{
		String url = PageShadow.page.getLastLoadedUrl();
		// The page is the bundled asset, with the replacement server's base URL and the service
		// path after the hash.
		assertEquals("file:///android_asset/googleroute.html#" + server.getBaseUrl() + service, url);
		return PageShadow.page.getJavascriptInterface("DranobexPostback");
	}

	/**
	 * Calls a bridge method as the page's script can: only those marked @JavascriptInterface, on a
	 * thread of the bridge's own.
	 */
	private static Object call(Object bridge, String name, Object... args) throws Exception
	{
		for (Method m : bridge.getClass().getMethods())
		{
			// Matches by name and argument count only, and takes the first such method.
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				assertTrue(name, m.isAnnotationPresent(JavascriptInterface.class));
				m.setAccessible(true);
				// Boxed arguments are unboxed by reflection to the double and int parameters; get
				// waits for the thread and rethrows its failure inside an ExecutionException.
				FutureTask<Object> script = new FutureTask<Object>(() -> m.invoke(bridge, args));
				new Thread(script).start();
				return script.get();
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The page's WebView, once the bridge is done with it, is destroyed on the UI thread. */
	private static void assertDestroyedOnTheUiThread()
	{
		// Runs the tasks posted to the main looper, so that a destroy posted there has run before
		// the thread is compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(Looper.getMainLooper().getThread(), PageShadow.destroyedOn);
	}

	private String get(String path) throws Exception
	{
		try (Scanner s = new Scanner(new URL(server.getBaseUrl() + path).openStream(), "UTF-8"))
		{
			// The \A delimiter matches only at the start of input, so the whole response body is
			// read as one token.
			return s.useDelimiter("\\A").next();
		}
	}

	/** A map centred on the point, drawn once with the overlay. */
	private MapView map(com.google.android.maps.Overlay overlay, double lat, double lon)
	{
		MapView map = new MapView(host, null);
		// Measured and laid out at 480 × 800, so the projection has a size to map points onto.
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 800);
		// GeoPoint takes microdegrees: 37.781 becomes 37781000.
		GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
		map.getController().setCenter(point);
		map.getController().setZoom(15);
		map.getOverlays().add(overlay);
		map.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		return map;
	}

	/** Taps the icon at the point, draws its info marker and taps that. */
	private static void openMarker(MapView map, double lat, double lon)
	{
		Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), null);
		// The first tap lands 2 px above the point's pixel.
		tap(map, p.x, p.y - 2);
		// A redraw is needed for the info marker opened by the first tap to be drawn before it is
		// tapped, 16 px above the point.
		map.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		tap(map, p.x, p.y - 16);
	}

	private static void tap(View v, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same time and place make a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void waitForPicture(ImageView view) throws InterruptedException
	{
		// Waits up to 10 s (200 × 50 ms) for the view to hold a bitmap, running main-looper tasks
		// each round so that an image loaded on another thread can be set.
		for (int i = 0; i < 200 && !(view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
	}
}
