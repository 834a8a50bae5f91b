/*
 * Lets the user place a new trap of a given type on a map and posts it to a web service. onCreate
 * needs traptype, lat and lon in the intent and builds an unsent Trap from them. onStart centres
 * the map, wires the buttons, draws the trap marker and subscribes to service 1. On confirm, the
 * trap takes the map centre as its position and is sent asynchronously as XML, and the activity
 * finishes at once. A failed send comes back through onResponse, which forwards it to service 1,
 * and onServiceResponse turns error responses from that service into a toast on the UI thread.
 */
package com.dranobex.android.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.dranobex.android.R;
import com.dranobex.android.app.ApplicationManager;
import com.dranobex.android.app.Callback;
import com.dranobex.android.app.InvalidServiceException;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.UnknownWorkerException;
import com.dranobex.android.app.message.HttpMessage;
import com.dranobex.android.app.message.Message;
import com.dranobex.android.app.overlay.StaticTrapOverlay;
import com.dranobex.android.app.overlay.VirtualRadarLocationOverlay;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.service.ServiceListener;
import com.dranobex.android.model.Trap;
import com.dranobex.android.parser.SimpleMapResponseParser;
import com.dranobex.android.util.DranobexError;
import com.dranobex.android.util.XmlWriter;

import java.util.List;

public class PlaceTrapController extends MapViewController implements
		ServiceListener, Callback {
	private String				LOGNAME			= "PlaceTrapController";

	private SharedPreferences	settings;
	private double				lat, lon;
	private int					trapType;
	private static final int	INITIAL_ZOOM	= 15;
	private MapView				mv;
	private MapController		mc;
	private Trap				reportTrap;
	/**
	 * Starting zoom for the map, from the intent's zoomlevel extra or INITIAL_ZOOM.
	 */
	private int					zoomLevel;

	private VirtualRadarLocationOverlay	vrOverlay;
	private MyLocationOverlay			lo;
	/**
	 * Carries an error detail from a service callback to showError; null means the generic
	 * communication error text is shown.
	 */
	private String	errorMessage		= null;
	/**
	 * The Handler is created with the activity on the main thread, so runnables posted to it run
	 * there and can show toasts from callbacks on other threads.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Clears errorMessage after showing it, so a later error without details falls back to the
	 * generic text instead of repeating the old message.
	 */
	private void showError() {
		if (errorMessage == null) {
			Toast.makeText(this, getString(R.string.communication_error),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		}
		errorMessage = null;
	}
	final Runnable mShowError = new Runnable() {
		public void run() {
			showError();
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.place_trap_detail);
		settings = getSharedPreferences("DranobexSettings", MODE_PRIVATE);
		Intent i = getIntent();
		// Any missing extra ends the activity before any fields are set. Because finish is called
		// inside onCreate, Android skips onStart, so initMap never runs with unset coordinates.
		if (i == null || !i.hasExtra("traptype") || !i.hasExtra("lon")
				|| !i.hasExtra("lat")) {
			Log.e(LOGNAME,"Not enough information provided to register the trap");
			Toast
					.makeText(this, getString(R.string.post_trap_error),
							Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}

		lat = i.getExtras().getDouble("lat");
		lon = i.getExtras().getDouble("lon");
		// The fallback 6 is never reached here, since onCreate has already returned when traptype
		// is missing.
		trapType = i.getIntExtra("traptype", 6);
		zoomLevel = i.getIntExtra("zoomlevel", INITIAL_ZOOM);
		reportTrap = new Trap();
		reportTrap.setType(trapType);
		// Until confirm is pressed, the report holds only its type and a confidence of 1. Its
		// position is filled in later.
		reportTrap.setConfidence(1);
	}
	
	@Override
	protected void onStart() {
		// initMap must run first because displayUpdate and the confirm handler both use mv, which
		// it assigns.
		initMap();
		initView();
		displayUpdate();

		try {
			// onStop removes this subscription, so each start and stop are paired.
			ApplicationManager.getInstance().subscribeToService(1, this);
		} catch (InvalidServiceException e) {
			Log.e(LOGNAME,
					"Error Service not initialized");
		}
		super.onStart();
	}

	private void displayUpdate() {
		Log.i(LOGNAME,"Redrawing Icon Overlays");
			List<Overlay> overlays = mv.getOverlays();
			StaticTrapOverlay sto;
			sto = new StaticTrapOverlay(this.getResources(), reportTrap, null, true);
			overlays.add(sto);
			mv.invalidate();
	}

	private void initView() {
		Button back = (Button) findViewById(R.id.btnBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button dismiss = (Button) findViewById(R.id.btnReject);
		dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button confirm = (Button) findViewById(R.id.btnConfirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast
				.makeText(getBaseContext(),
						getString(R.string.posting_trap_text),
						Toast.LENGTH_SHORT).show();
				// The report uses the current map centre, not the starting lat and lon, so panning
				// the map moves the trap. The E6 integers are divided by 1,000,000, so 47123456
				// becomes 47.123456 degrees.
				reportTrap.setLat(((double)(mv.getMapCenter().getLatitudeE6()))/1000000.0d);
				reportTrap.setLng(((double)(mv.getMapCenter().getLongitudeE6()))/1000000.0d);
				sendNewTrapReport();
				// The send is asynchronous, so the activity starts closing before onResponse
				// receives the reply.
				finish();
			}
		});
	}

	private void initMap() {
		mv = (MapView) this.findViewById(R.id.map);
		mc = mv.getController();
		mc.setZoom(zoomLevel);
		// GeoPoint takes microdegrees, and the int cast truncates: 47.1234567 becomes 47123456.
		mc.setCenter(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
		
		// MAPDISPLAY 1 gives the plain map, 2 satellite, and 3 traffic, which is also the default
		// when the setting is unset. Any other value gives the plain map.
		int mapType = settings.getInt("MAPDISPLAY", 3);
		switch (mapType) {
			case 1: 
				mv.setSatellite(false);
				mv.setTraffic(false); 
				break; 
			case 2: 
				mv.setSatellite(true);
				mv.setTraffic(false); 
				break; 
			case 3: 
				mv.setSatellite(false);
				mv.setTraffic(true);
				break; 
			default:
				mv.setSatellite(false);
				mv.setTraffic(false);
				break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			ApplicationManager.getInstance().removeSubscription(1, this);
		} catch (InvalidServiceException e) {
			Log.e(LOGNAME,
					"Error Service not initialized");
		}
		if (lo != null) {
			lo.disableMyLocation();
		}
	}

	private void sendNewTrapReport() {
		Log.i(LOGNAME,"Sending New Trap Report");
		// The body is the XML that XmlWriter builds from reportTrap, and the reply is parsed by
		// SimpleMapResponseParser and delivered to this activity's onResponse.
		Message msg = new HttpMessage(1,
				new SimpleMapResponseParser(),
				"https://www.speedmap.example/api/trapservid.php", XmlWriter
						.reportTrapMessage(reportTrap));
		try {
			ApplicationManager.getInstance().handleAsyncMessage(msg, this);
		} catch (UnknownWorkerException e) {
			Log.e(LOGNAME,
					"Unknown Worker Type Error. Check Configuration of WorkerFactory");
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onServiceResponse(Response res) {
		// Only error responses are acted on. The toast is posted through mHandler rather than
		// shown here, so it runs on the main thread.
		if (res instanceof ErrorResponse) {
			DranobexError error = ((ErrorResponse) res).getError();
			errorMessage = error.getDetails();
			mHandler.post(mShowError);
		}
	}

	@Override
	public void onResponse(Message msg, Response res) {
		if (res instanceof ErrorResponse) {
			try {
				ErrorResponse error = (ErrorResponse) res;
				DranobexError te = error.getError();
				Log.e(LOGNAME,"Unable to place trap:"
						+ te.getDetails());
				// A TYPE_NO_RESPONSE error is only logged. Any other error is re-posted to service
				// 1, whose subscribers receive it through onServiceResponse.
				if (te.getType() != DranobexError.TYPE_NO_RESPONSE) {
					ApplicationManager.getInstance().postToService(1, error);
				}
			} catch (InvalidServiceException e) {
				Log.e(LOGNAME,
						"Error Service not initialized");
			}
		}
	}
}
