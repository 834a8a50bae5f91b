/*
 * Only the overload that takes two place strings works; the other three throw
 * IllegalArgumentException. initService builds a fresh WebView with JavaScript on and registers a
 * DranobexPostback that holds the endpoints and map view. It then loads the bundled page and
 * returns the postback's Route at once, while it is still empty. The page then fills it through
 * addRouteDetails and addPoint, and finishes with end, which calls listener.onRoute, or with
 * error, which calls listener.onRouteError and clears the route. Either outcome destroys the
 * WebView.
 */
package com.dranobex.android.routing;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dranobex.android.Defaults;
import com.dranobex.android.app.Log;
import com.dranobex.android.model.Route;
import com.dranobex.android.model.RoutePoint;

/**
 * Works out routes by loading a local HTML page in a WebView, whose script reports results back
 * through DranobexPostback.
 */
public class GoogleRoutingProvider extends RoutingProvider
{
	private static final String		LOGNAME	= "GoogleRoutingProvider";
	/**
	 * This counter is static, so all instances share it. Each constructor resets it to 0, so point
	 * ids restart for every new provider, not for every route.
	 */
	private static int				nextId	= 0;
	/** The directions service the page asks; it reads this URL from after the '#' of its own. */
	private static final String		ROUTE_URL	= "http://maps.google.com/route";

	private Context					context;
	/**
	 * Each initService call replaces this view; destroyWebView acts on whatever it holds when the
	 * posted task runs.
	 */
	private WebView					wv;

	private double					mapCenterLat;
	private double					mapCenterLon;
	private int						mapZoom;

	public GoogleRoutingProvider(Context context, double lat, double lon, int zoom)
	{
		this.context = context;
		this.mapCenterLat = lat;
		this.mapCenterLon = lon;
		this.mapZoom = zoom;
		GoogleRoutingProvider.nextId = 0;
	}

	@Override
	public Route calculateRoute(String from, String to, RouteListener listener)
	{
		return initService(from, to, listener);
	}

	@Override
	public Route calculateRoute(double startLat, double startLon, String to, RouteListener listener)
	{
		throw new IllegalArgumentException("Not Implemented");
	}

	@Override
	public Route calculateRoute(double startLat, double startLon, double endLat, double endLon, RouteListener listener)
	{
		throw new IllegalArgumentException("Not Implemented");
	}

	@Override
	public Route calculateRoute(String from, double endLat, double endLon, RouteListener listener)
	{
		throw new IllegalArgumentException("Not Implemented");
	}

	private Route initService(String from, String to, RouteListener listener)
	{
		Log.i(LOGNAME, "Calculating route " + from + " " + to);
		wv = new WebView(context);
		// Saving of passwords and form data is turned off, and JavaScript is turned on so the page
		// can run its script.
		WebSettings settings = wv.getSettings();
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		// The page, a local file, asks the directions service on another origin.
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setSupportZoom(false);

		DranobexPostback postback = new DranobexPostback(from, to, listener);
		postback.setMapCenterLat(mapCenterLat);
		postback.setMapCenterLon(mapCenterLon);
		postback.setMapZoom(mapZoom);

		// The page reaches this object under the name DranobexPostback, so renaming it cuts off
		// every callback.
		wv.addJavascriptInterface(postback, "DranobexPostback");
		wv.setWebChromeClient(new DebugClient());
		// The service URL, passed through Defaults.serverUrl, goes after '#', where the page reads
		// it from its own address.
		wv.loadUrl("file:///android_asset/googleroute.html#" + Defaults.serverUrl(ROUTE_URL));
		// This returns before the page has loaded. The caller gets the same Route object that the
		// callbacks fill in later.
		return postback.getRoute();
	}

	final class DebugClient extends WebChromeClient
	{
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			Log.i(LOGNAME, message);
			// confirm() lets the script go on. Returning true marks the alert as handled, so no
			// dialog is shown and the message only goes to the log.
			result.confirm();
			return true;
		}
	}

	class DranobexPostback
	{
		private String			from;
		private String			to;
		private RouteListener	listener;
		private Route			route;
		private double			mapCenterLat;
		private double			mapCenterLon;
		private int				mapZoom;

		@JavascriptInterface
		public double getMapCenterLat()
		{
			return mapCenterLat;
		}

		public Route getRoute()
		{
			return route;
		}

		public void setMapCenterLat(double mapCenterLat)
		{
			this.mapCenterLat = mapCenterLat;
		}

		@JavascriptInterface
		public double getMapCenterLon()
		{
			return mapCenterLon;
		}

		public void setMapCenterLon(double mapCenterLon)
		{
			this.mapCenterLon = mapCenterLon;
		}

		@JavascriptInterface
		public int getMapZoom()
		{
			return mapZoom;
		}

		public void setMapZoom(int mapZoom)
		{
			this.mapZoom = mapZoom;
		}

		public DranobexPostback(String from, String to, RouteListener listener)
		{
			this.from = from;
			this.to = to;
			this.listener = listener;
			route = new Route();
		}

		@JavascriptInterface
		public String getFrom()
		{
			return from;
		}

		@JavascriptInterface
		public String getTo()
		{
			return to;
		}

		@JavascriptInterface
		public void addRouteDetails(String summary, String distance, String time)
		{

			// The summary arrives with &nbsp; entities, which are turned into plain spaces.
			String SummaryWithSpaces = summary.replace("&nbsp;", " ");

			route.setSummary(SummaryWithSpaces);
			route.setDistance(distance);
			route.setTime(time);
		}

		@JavascriptInterface
		public void addPoint(double lat, double lon, String description, String type)
		{
			Log.i(LOGNAME, "Adding Point :" + lat + "," + lon + " :" + description);
			// The lazy pattern removes each tag on its own: "<b>Turn</b> left" becomes "Turn
			// left".
			String noHTMLString = description.replaceAll("\\<.*?>", "");
			// Any type other than "step", ignoring case, is stored as a polyline point.
			RoutePoint.Type pointType = RoutePoint.Type.POLY;
			if (type.equalsIgnoreCase("step"))
			{
				pointType = RoutePoint.Type.STEP;
			}
			// The shared counter gives each point the next id, 0, 1, 2 and so on, in the order the
			// page calls in.
			RoutePoint p = new RoutePoint(nextId++, lat, lon, noHTMLString, pointType);
			route.addPoint(p);
		}

		@JavascriptInterface
		public void error(int errorType, String description)
		{
			Log.e(LOGNAME, "Error :" + description);
			listener.onRouteError(description);
			// The listener has already been told. After this, getRoute returns null, though a
			// Route handed out earlier keeps its points.
			route = null;
			destroyWebView();
		}

		@JavascriptInterface
		public void end()
		{
			Log.i(LOGNAME, "Ended Route Calculation");
			listener.onRoute(route);
			destroyWebView();
		}

		/** The page calls in on a background thread; the WebView is destroyed on the UI thread. */
		private void destroyWebView()
		{
			new Handler(context.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					wv.destroy();
				}
			});
		}

	}
}
