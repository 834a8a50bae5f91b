/*
 * Runs the main map screen. It draws traps, the user's radar arc, trips, patrol paths, search
 * results and routes as map overlays, and keeps them current from GPS callbacks, trap broadcasts,
 * service messages and periodic server queries. onCreate loads the session and settings, then
 * calls init, which does the following: builds the overlays, registers the GPS, broadcast and
 * service listeners, restores the saved map position and starts the timers. stopServices undoes
 * these registrations when the screen stops, and onRestart redoes them. Background callbacks write
 * fields and post Runnables to mHandler, so view changes happen on the UI thread. Most navigation
 * puts a NextScreen code with PreviousScreen 2 into a result Intent and finishes, leaving the
 * starting activity to open the next screen.
 */
package com.dranobex.android.controller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.app.ApplicationManager;
import com.dranobex.android.app.Callback;
import com.dranobex.android.app.DataLoadedListener;
import com.dranobex.android.app.GPSListener;
import com.dranobex.android.app.GPSManager;
import com.dranobex.android.app.GPSNotRunningException;
import com.dranobex.android.app.InvalidServiceException;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.MyTripManager;
import com.dranobex.android.app.PatrolManager;
import com.dranobex.android.app.RouteManager;
import com.dranobex.android.app.SearchManager;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.app.SoundThemeManager;
import com.dranobex.android.app.TrapManager;
import com.dranobex.android.app.UnknownWorkerException;
import com.dranobex.android.app.UserLoginException;
import com.dranobex.android.app.message.HttpMessage;
import com.dranobex.android.app.message.Message;
import com.dranobex.android.app.overlay.DynamicTrapsOverlay;
import com.dranobex.android.app.overlay.MyTripOverlay;
import com.dranobex.android.app.overlay.MyTripsPointListener;
import com.dranobex.android.app.overlay.PatrolPathOverlay;
import com.dranobex.android.app.overlay.RouteOverlay;
import com.dranobex.android.app.overlay.RouteStepClickListener;
import com.dranobex.android.app.overlay.SearchClickListener;
import com.dranobex.android.app.overlay.SearchResultOverlay;
import com.dranobex.android.app.overlay.StaticTrapOverlay;
import com.dranobex.android.app.overlay.TrapListener;
import com.dranobex.android.app.overlay.VirtualRadarLocationOverlayManual;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.response.SimpleMapResponse;
import com.dranobex.android.app.response.SystemMessageResponse;
import com.dranobex.android.app.response.TrapResponse;
import com.dranobex.android.app.service.ServiceListener;
import com.dranobex.android.model.MyTrip;
import com.dranobex.android.model.MyTripPoint;
import com.dranobex.android.model.Route;
import com.dranobex.android.model.RoutePoint;
import com.dranobex.android.model.SearchResult;
import com.dranobex.android.model.Trap;
import com.dranobex.android.model.User;
import com.dranobex.android.parser.TrapResponseParser;
import com.dranobex.android.routing.RouteListener;
import com.dranobex.android.search.Provider;
import com.dranobex.android.search.SearchListener;
import com.dranobex.android.service.DranobexInlineService;
import com.dranobex.android.service.DranobexService;
import com.dranobex.android.util.GeographicUtils;
import com.dranobex.android.util.DranobexError;
import com.dranobex.android.util.XmlWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainMapController extends MapViewController implements TrapListener, GPSListener, Callback, TrapNotificationListener, ReportTrapListener, ServiceListener, MyTripsPointListener, SearchListener, SearchClickListener, RouteListener, RouteStepClickListener {
    private static final String LOGNAME = "MainMapController";
    /**
     * Holds map state and display toggles: LASTLAT, LASTLNG and LASTZOOM, plus the MAPDISPLAY*
     * switches for traffic, traps, trips, patrol, search and routes.
     */
    private SharedPreferences mapSettings;
    /**
     * Holds user options read here: SOUNDS, UNITS, ALERTDISTANCE, MAPDISPLAY and DISPLAYPOPUP.
     */
    private SharedPreferences settings;
    private MapView mapView;
    private MapController mapController;
    /**
     * Map center at the last pan-triggered refresh. updateTraps projects it to pixels to measure
     * how far the map has moved since then.
     */
    private GeoPoint lastCenterPoint;
    /**
     * Center and time of the last trap query sent by getTrapsInArea. A time of 0 makes the next
     * call query at once, because the elapsed time then exceeds 3000 ms.
     */
    private GeoPoint lastUpdatePoint;
    private long lastUpdateTime;
    private VirtualRadarLocationOverlayManual vrOverlay;
    /**
     * Latest GPS fix. When no fix exists, initMap fills it from the saved coordinates, so code
     * after initMap can read it without a fix.
     */
    private Location userLocation;
    private DynamicTrapsOverlay trapOverlay;
    private boolean updateIcons = true;
    /**
     * Zoom level at the last zoom-triggered refresh, compared in updateTraps every second.
     */
    private int lastZoom;
    private View zoomView;
    private MyLocationOverlay myLocationOverlay;
    /**
     * Last active-trap list from onActiveTrapUpdate. Its ids are compared with the next list to
     * decide whether the map and popup need updating.
     */
    private ArrayList<Trap> activeTraps = new ArrayList<Trap>();
    private ArrayList<SearchResult> activeSearch = new ArrayList<SearchResult>();
    /**
     * While true, each onLocationChanged recenters the map on the fix. Touching the map, centering
     * on a search result or locating a trip clears it. initMap and the find-me menu item set it
     * again.
     */
    private boolean centerOnUser = true;
    private TrapBroadcastReceiver trapBroadcastReceiver;
    private View speedBar;
    private View topNavBar;
    private TextView speedText;
    private TextView speedDisplayUnits;
    private Timer mapUpdateTimer;
    private Timer updateTimer;
    private ReportTrapCalloutDialog reportTrapDialog;
    /**
     * When set, it is added to TrapManager after a successful post-trap response (message id 1).
     */
    private Trap reportTrap;
    private View reportDialog;
    /**
     * Posted to mHandler by the "DranobexMapUpdateService" timer of initTimers: once immediately,
     * then every 1000 ms. It runs on the UI thread, as it touches the map, its overlays and views.
     */
    private Runnable doRefresh = new Runnable() {
        @Override
        public void run() {
            // updateTraps throttles its own server queries, so calling it every second only
            // redraws and queries when the pan, zoom, distance or time tests pass.
            updateTraps();
            if (Defaults.ENABLE_SPEEDOMETER) {
                updateSpeedometer();
            }
            // While MyTripManager reports recording, the trip callout button shows the active
            // background.
            if (MyTripManager.getInstance().isRecording()) {
                btnMyTrip.setBackgroundResource(R.drawable.active_callout_btn_default);
            }
        }
    };
    /**
     * Posted like doRefresh, first 60 s after the timer starts, then every 60 s.
     */
    private Runnable doUpdateWithServer = new Runnable() {
        @Override
        public void run() {
            // Flushes queue 3 once a minute, the same call that init makes at startup, then asks
            // for traps around the current center.
            ApplicationManager.getInstance().flushQueue(3);
            getTrapsInArea();
        }
    };
    /**
     * displayTraps is the list that showTrapDialog passes to the report dialog: either the traps
     * tapped on the map or the first active trap.
     */
    private Trap displayTrap;
    private List<Trap> displayTraps;

    private ImageButton btnMyTrip;
    private ImageButton btnPatrol;
    private ImageButton btnTheme;

    private Timer dialogDismissTimer;
    private SearchDialog searchDialog;
    private User user;
    private boolean sounds;
    private MyTripsCalloutDialog myTripDialog;
    private PatrolPathOverlay patrolPathOverlay;
    private MyTripOverlay myTripOverlay;
    private Provider provider;
    private ProgressDialog progressDialog;
    private Route route;
    private SystemMessageResponse systemMessage;
    private NotLoggedInDialog dialog;
    private SearchResultOverlay searchOverlay;
    private RouteOverlay routeOverlay;
    private PopupDialog popup;
    /**
     * Redraw loop from initFrameRate. onDestroy interrupts it.
     */
    private Thread updateThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        lastUpdateTime = 0;

        mapSettings = getSharedPreferences("DranobexMapSettings", MODE_PRIVATE);
        settings = getSharedPreferences("DranobexSettings", MODE_PRIVATE);

        try {
            // getInstance throws IllegalArgumentException before the session manager is set up.
            // The catch initializes it with this activity, so the getUser call below has an
            // instance to read.
            SessionManager.getInstance();
        } catch (IllegalArgumentException iae) {
            SessionManager.initialize(this);
        }
        user = SessionManager.getInstance().getUser();

        if (Defaults.ENABLE_THEMES) {
            SoundThemeManager.getInstance(this).retrieveThemeList();
        }

        // Makes the hardware volume keys adjust the music stream, so alert sounds can be turned up
        // or down while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes notification 2, the one displayRunningNotification posts when the screen goes to
        // the background, since the map is in front again.
        nm.cancel(2);

        Intent i = getIntent();
        // The search dialog is built before init. Its listeners read mapView only when the user
        // submits a query, which is after init has set it.
        if (i != null && i.hasExtra("ShowSearch")) {
            Log.i("MainController", "Displaying Route Dialog");
            showSearchWindow();
        }

        init();


        Log.i("MainController", "Recreating Map");

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reopens the search dialog when onSaveInstanceState recorded it as showing. A missing
        // key, or false, leaves it closed.
        if (savedInstanceState != null && savedInstanceState.containsKey("searchDialog")) {
            boolean search = savedInstanceState.getBoolean("searchDialog");
            if (search) {
                showSearchWindow();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only when a search dialog was ever built. Otherwise
        // onRestoreInstanceState finds no key and opens nothing.
        if (searchDialog != null) {
            outState.putBoolean("searchDialog", searchDialog.isShowing());
        }
    }

    private void init() {
        // The trap and trip overlays must exist before initMap, because initMap adds them to the
        // map's overlay list. A null trapOverlay is left for displayUpdate to skip.
        initTrapOverlay();
        initLocation();
        initDranobexService();
        initTrapListener();
        initCallouts();

        if (Defaults.ENABLE_MYTRIPS && !SessionManager.getInstance().isDemo()) {
            if (!MyTripManager.getInstance().isLoaded()) {
                // Trips load asynchronously. On success, the control bar and overlay are built,
                // and the map is refreshed, by posting to mHandler. On failure an error toast is
                // posted.
                MyTripManager.getInstance().getTripsFromServer(new DataLoadedListener() {

                    public void onDataLoadComplete() {
                        Log.i(LOGNAME, "MyTrips Loaded From Server");
                        mHandler.post(mShowMyTrip);
                        mHandler.post(mUpdateMap);
                    }

                    public void onDataLoadError() {
                        Log.e(LOGNAME, "Error Retrieving MyTrips");
                        mHandler.post(mShowError);
                    }

                });

            }
            initMyTripOverlay();
        }
        initFrameRate();

        // initMap must run before displayUpdate and getTrapsInArea, as both read mapView. It also
        // restores the saved center and zoom that the first trap query uses.
        initMap();

        reportDialog = findViewById(R.id.layoutReportTrapConfirmDialog);
        reportDialog.setVisibility(View.INVISIBLE);

        displayUpdate();
        // lastUpdateTime is 0 here, so the time test in getTrapsInArea passes and the first trap
        // query is sent right away.
        getTrapsInArea();

        initTimers();
        initSearch();
        initRoute();

        try {
            // Service 1 and service 3 both deliver to onServiceResponse. A failed subscription is
            // logged, and the screen runs without that feed.
            ApplicationManager.getInstance().subscribeToService(1, this);
        } catch (InvalidServiceException e1) {
            Log.e(LOGNAME, "Error Service not initialized");
        }

        try {
            ApplicationManager.getInstance().subscribeToService(3, this);
        } catch (InvalidServiceException e1) {
            Log.e(LOGNAME, "System Error Service not initialized");
        }

        ApplicationManager.getInstance().flushQueue(3);
    }

    private void initRoute() {
        // A route still held by RouteManager, for example when returning from another screen, is
        // drawn again on the new map.
        if (RouteManager.getInstance().hasActiveRoute()) {
            route = RouteManager.getInstance().getRoute();
            displayRouteOverlay();
        }
    }

    private void initSearch() {
        if (SearchManager.getInstance().hasSearch()) {
            displaySearchOverlay();
        }
    }

    /**
     * The null checks keep a second call from creating extra timers. doRefresh runs every second
     * starting now; the server update first runs after one minute. The timers post both to
     * mHandler, so they run on the UI thread.
     */
    private void initTimers() {
        if (mapUpdateTimer == null) {
            mapUpdateTimer = new Timer("DranobexMapUpdateService");
            mapUpdateTimer.schedule(new TimerTask() {
                public void run() {
                    mHandler.post(doRefresh);
                }
            }, 0L, 1000L);
        }
        if (updateTimer == null) {
            updateTimer = new Timer("DranobexRegularMapUpdateService");
            updateTimer.schedule(new TimerTask() {
                public void run() {
                    mHandler.post(doUpdateWithServer);
                }
            }, 60000L, 60000L);
        }
    }

    private void initFrameRate() {
        // The Handler is created on the calling thread, so the posted invalidate calls run on the
        // UI thread. The background thread only sleeps and posts, every 5 s, until interrupted.
        // Re-setting the interrupt flag in the catch makes the while test see it and end the loop.
        final Handler handler = new Handler();
        updateThread = new Thread() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    handler.post(new Runnable() {
                        public void run() {
                            mapView.invalidate();
                            LinearLayout v = (LinearLayout) findViewById(R.id.layoutMain);
                            v.invalidate();
                        }
                    });
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        updateThread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        populateMenu(menu);
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // populateMenu runs once per menu creation. Items 3 and 11 are therefore removed and
        // re-added here each time the menu opens, so the sound icon and the patrol title reflect
        // the current settings. For example, MAPDISPLAYPATROL true gives the title ending
        // ":Active".
        menu.removeItem(3);
        MenuItem s = menu.add(2, 3, 3, getString(R.string.menu_sounds));
        if (settings.getBoolean("SOUNDS", true)) {
            s.setIcon(android.R.drawable.ic_lock_silent_mode);
        } else {
            s.setIcon(android.R.drawable.ic_lock_silent_mode_off);
        }

        menu.removeItem(11);
        s = menu.add(2, 11, 11, getString(R.string.menu_patrol));
        if (mapSettings.getBoolean("MAPDISPLAYPATROL", true)) {
            s.setTitle(getString(R.string.menu_patrol) + ":Active");
        } else {
            s.setTitle(getString(R.string.menu_patrol) + ":Off");
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids that applyMenuChoice does not handle return false there and fall through to the
        // default handling.
        return (applyMenuChoice(item) || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOGNAME, "OnStop");
        // Saves the map position and releases the timers, listeners, receiver and subscriptions.
        // The not-logged-in dialog is closed as well, so nothing stays attached to the stopped
        // screen.
        stopServices();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void stopServices() {
        // Requires initTimers to have run, since both timers are cancelled without null checks. A
        // second call, for example from quitApp followed by onStop, cancels already-cancelled
        // timers, which java.util.Timer allows.
        GPSManager.getInstance().removeListener(this);
        mapUpdateTimer.cancel();
        updateTimer.cancel();

        if (dialogDismissTimer != null) {
            dialogDismissTimer.cancel();
        }

        saveMapSettings();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
            // registered. A repeated stopServices call reaches this, so the RuntimeException catch
            // logs it instead of crashing.
            if (trapBroadcastReceiver != null)
                unregisterReceiver(trapBroadcastReceiver);
        } catch (RuntimeException re) {
            Log.e(LOGNAME, "Cannot deregister listener");
        }

        try {
            ApplicationManager.getInstance().removeSubscription(1, this);
            ApplicationManager.getInstance().removeSubscription(3, this);
        } catch (InvalidServiceException e1) {
            Log.e(LOGNAME, "Error Service not initialized");
        }

        if (myLocationOverlay != null)
            myLocationOverlay.disableMyLocation();

        if (vrOverlay != null)
            vrOverlay.disableMyLocation();

        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
        }

        if (reportTrapDialog != null && reportTrapDialog.isShowing()) {
            reportTrapDialog.dismiss();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // stopServices ended these when the map stopped; they start again as it comes back.
        mapUpdateTimer = null;
        updateTimer = null;
        // initTimers only creates a timer when its field is null, and a cancelled java.util.Timer
        // rejects new tasks. Clearing both fields is therefore what lets fresh timers start.
        initTimers();
        initLocation();
        initTrapListener();
        try {
            ApplicationManager.getInstance().subscribeToService(1, this);
            ApplicationManager.getInstance().subscribeToService(3, this);
        } catch (InvalidServiceException e1) {
            Log.e(LOGNAME, "Error Service not initialized");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the redraw loop of initFrameRate.
        updateThread.interrupt();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only when the screen goes to the background, not when it is closing, is the ongoing
        // "active" notification shown.
        if (!isFinishing()) {
            displayRunningNotification();
        }
    }

    private void initTrapOverlay() {
        try {
            // If the user is not logged in, trapOverlay stays null. displayUpdate checks for null
            // before using it.
            trapOverlay = new DynamicTrapsOverlay(this, this);
        } catch (UserLoginException e) {
            Log.e(LOGNAME, "UserLogin Exception for Traps Overlay:");
        }
    }

    private void initMyTripOverlay() {
        myTripOverlay = new MyTripOverlay(getResources(), this);
    }

    private void initDranobexService() {
        Intent i = new Intent(this, DranobexService.class);
        // Starts the background service, or reaches the running one, and tells it the map is in
        // the foreground.
        startService(i);
        DranobexService.setBackground(false);
    }

    private void initSearchDialog() {
        // A new dialog and listener are built on each call, so the dialog shown is always the one
        // whose callbacks are wired to this activity.
        searchDialog = new SearchDialog(this);
        searchDialog.setOnSearchListener(new SearchDialog.OnSearchListener() {

            public void onSearchRequest(String query) {
                showWaitingDialog();

                SharedPreferences.Editor edit = mapSettings.edit();
                // Turning MAPDISPLAYSEARCH on ensures displaySearchOverlay adds the results
                // overlay once they arrive.
                edit.putBoolean("MAPDISPLAYSEARCH", true);
                edit.commit();

                SearchManager.getInstance().clearSearchResults();
                // This method searches on the map
                Location l = new Location("Search");
                l.setLatitude((double) mapView.getMapCenter().getLatitudeE6() / 1E6);
                l.setLongitude((double) mapView.getMapCenter().getLongitudeE6() / 1E6);
                Location topRight = new Location("Search");
                // The radius is the distance in km from the map center to a point one full
                // latitude span and one full longitude span away. For example, a center at 37.78,
                // -122.40 with 0.02° spans gives a corner at 37.80, -122.38: about 2.22 km north
                // and 1.76 km east, so about 2.84 km.
                topRight.setLatitude(l.getLatitude() + ((double) mapView.getLatitudeSpan() / 1E6));
                topRight.setLongitude(l.getLongitude() + ((double) mapView.getLongitudeSpan() / 1E6));

                double radius = l.distanceTo(topRight) / 1000.0F;
                runSearch(l, radius, query);
            }

            public void onRouteRequest(String from, String to) {
                showWaitingDialog();
                // "map" or "center", in any case, becomes the map center as a "lat,lon" string.
                // For example, E6 values 37780110 and -122397736 give "37.78011,-122.397736". Any
                // other text except the current-location label is passed on unchanged.
                if (from.equalsIgnoreCase("map") || from.equalsIgnoreCase("center")) {
                    from = ((double) mapView.getMapCenter().getLatitudeE6() / 1E6) + "," + ((double) mapView.getMapCenter().getLongitudeE6() / 1E6);
                } else if (from.equalsIgnoreCase(getString(R.string.routing_current_location))) {
                    // The current-location label uses the last GPS fix. It falls back to the map
                    // center when there is no fix or GPS is not running.
                    try {
                        Location l = GPSManager.getInstance().getLastLocation();
                        if (l != null) {
                            from = l.getLatitude() + "," + l.getLongitude();
                        } else {
                            from = ((double) mapView.getMapCenter().getLatitudeE6() / 1E6) + "," + ((double) mapView.getMapCenter().getLongitudeE6() / 1E6);
                        }
                    } catch (GPSNotRunningException e) {
                        from = ((double) mapView.getMapCenter().getLatitudeE6() / 1E6) + "," + ((double) mapView.getMapCenter().getLongitudeE6() / 1E6);
                    }
                }
                if (to.equalsIgnoreCase("map") || to.equalsIgnoreCase("center")) {
                    to = ((double) mapView.getMapCenter().getLatitudeE6() / 1E6) + "," + ((double) mapView.getMapCenter().getLongitudeE6() / 1E6);
                } else if (to.equalsIgnoreCase(getString(R.string.routing_current_location))) {
                    try {
                        Location l = GPSManager.getInstance().getLastLocation();
                        if (l != null) {
                            to = l.getLatitude() + "," + l.getLongitude();
                        } else {
                            to = ((double) mapView.getMapCenter().getLatitudeE6() / 1E6) + "," + ((double) mapView.getMapCenter().getLongitudeE6() / 1E6);
                        }
                    } catch (GPSNotRunningException e) {
                        to = ((double) mapView.getMapCenter().getLatitudeE6() / 1E6) + "," + ((double) mapView.getMapCenter().getLongitudeE6() / 1E6);
                    }
                }
                runRoute(from, to);
            }

            public void onClearSearchRequest() {
                // Clearing only affects the route: the overlay is removed and RouteManager drops
                // its route.
                removeRouteOverlay();
            }

        });
    }

    private void runSearch(Location l, double radius, String query) {
        SearchManager.getInstance().search(l, radius, query, this);
    }

    private void runRoute(String from, String to) {
        // Along with the endpoints, the current map center and zoom level are sent. This activity
        // is passed both as the first argument and as the listener whose onRoute or onRouteError
        // receives the result.
        RouteManager.getInstance().requestRoute(this, from, to, ((double) mapView.getMapCenter().getLatitudeE6() / 1E6), ((double) mapView.getMapCenter().getLongitudeE6() / 1E6), mapView.getZoomLevel(), this);
    }

    private void initTrapListener() {
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
        // onRestart registers a fresh receiver after stopServices unregistered the old one.
        IntentFilter filter = new IntentFilter("com.dranobex.android.TRAP_NEARBY");
        trapBroadcastReceiver = new TrapBroadcastReceiver(this);
        registerReceiver(trapBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void initMap() {
        centerOnUser = true;
        mapView = (MapView) this.findViewById(R.id.map);
        mapView.destroyDrawingCache();
        mapController = mapView.getController();

        LinearLayout zoom = (LinearLayout) findViewById(R.id.zoom_holder);
        // The map's zoom controls are moved into zoom_holder. removeAllViews first keeps repeated
        // initMap calls from stacking copies.
        zoomView = mapView.getZoomControls();
        zoomView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        zoom.removeAllViews();
        zoom.addView(zoomView);
        mapView.displayZoomControls(true);

        // These coordinates are used only when no position was saved and no GPS fix is available.
        float lat = mapSettings.getFloat("LASTLAT", (float) 37.78011);
        float lng = mapSettings.getFloat("LASTLNG", (float) -122.397736);
        // A GPS that is not running and a GPS with no fix both fall back to the saved, or default,
        // coordinates, so userLocation is never null after this block.
        try {
            userLocation = GPSManager.getInstance().getLastLocation();
        } catch (GPSNotRunningException gpsnre) {
            userLocation = new Location("Last");
            userLocation.setLatitude(lat);
            userLocation.setLongitude(lng);
        }
        if (userLocation == null) {
            userLocation = new Location("Last");
            userLocation.setLatitude(lat);
            userLocation.setLongitude(lng);
        }
        int zm = mapSettings.getInt("LASTZOOM", 12);
        mapController.setZoom(zm);
        // Degrees are converted to the E6 integers GeoPoint expects. For example, 37.78011 × 1E6
        // gives 37780110.
        mapController.setCenter(new GeoPoint((int) (userLocation.getLatitude() * 1E6), (int) (userLocation.getLongitude() * 1E6)));

        // These seed the pan and zoom checks in updateTraps, so the first tick does not count as a
        // move.
        lastCenterPoint = mapView.getMapCenter();
        lastZoom = mapView.getZoomLevel();


        // Map Setup
        int mapType = settings.getInt("MAPDISPLAY", 3);
        // Type 3, the default, shows the same as type 1. Only type 2 turns on satellite imagery.
        if (mapType == 3) {
            mapType = 1;
        }

        boolean traffic = mapSettings.getBoolean("MAPDISPLAYTRAFFIC", true);
        mapView.setTraffic(traffic);

        switch (mapType) {
            case 1:
                mapView.setSatellite(false);
                break;
            case 2:
                mapView.setSatellite(true);
                break;
            case 3:
                mapView.setSatellite(false);
                break;
            default:
                mapView.setSatellite(false);
                break;
        }

        mapView.setOnTouchListener(new View.OnTouchListener() {
            // Any touch on the map stops following the user. Returning false lets the map still
            // handle the pan or zoom gesture.
            public boolean onTouch(View v, MotionEvent event) {
                centerOnUser = false;
                Log.d(LOGNAME, "Pan Event");
                return false;
            }
        });

        // ALERTDISTANCE, default 1, indexes the metric alert radius table. The radar overlay
        // starts with a full 360° arc of that radius.
        double radius = Defaults.ALERT_INTERVAL_METRIC[settings.getInt("ALERTDISTANCE", 1)];
        vrOverlay = new VirtualRadarLocationOverlayManual(this, mapView, 360, radius, 0.0);
        displayMyLocation();

        // Demo sessions get neither trip nor patrol overlays, only the location arc and traps.
        if (!SessionManager.getInstance().isDemo()) {
            if (Defaults.ENABLE_MYTRIPS) {
                displayMyTripOverlays();
            }
            if (Defaults.ENABLE_PATROLPATH) {
                PatrolManager.getInstance();
                displayPatrolOverlay();
            }
        }
        // Overlays draw in list order, so traps, added last here, appear above the radar arc, the
        // trip and the patrol path.
        displayTrapOverlay();

        mapView.invalidate();
    }

    private void initCallouts() {
        btnMyTrip = (ImageButton) findViewById(R.id.btnMyTripCallout);
        btnMyTrip.setVisibility(View.VISIBLE);

        // The callout button is only visible for a logged-in user with an active trip. Its click
        // handler still re-checks demo status, whether trips are loaded and whether a trip is
        // active, in that order.
        if (SessionManager.getInstance().isDemo() || MyTripManager.getInstance().getActiveTrip() == null) {
            btnMyTrip.setVisibility(View.GONE);
        }
        btnMyTrip.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                if (SessionManager.getInstance().isDemo()) {
                    errorMessage = getString(R.string.demo_user_cannot_use_mytrips);
                    showError();
                } else {
                    if (!MyTripManager.getInstance().isLoaded()) {
                        errorMessage = getString(R.string.trip_loading_error);
                        showError();
                    } else {
                        if (MyTripManager.getInstance().getActiveTrip() == null) {
                            showMyTrips();
                        } else {
                            displayMyTripCallout();
                        }
                    }
                }
            }
        });
    }

    private void initLocation() {
        GPSManager.getInstance().addListener(this);
    }

    private void populateMenu(Menu menu) {
        // Menu ids here must match the cases in applyMenuChoice. Group 1 holds map actions and
        // group 2 app-level items; the order values set the display order.
        menu.clear();
        menu.add(2, 1, 1, getString(R.string.menu_themes)).setIcon(R.drawable.sound_theme_callout_icon);
        menu.add(1, 2, 2, getString(R.string.menu_report_trap)).setIcon(R.drawable.report_trap);
        menu.add(1, 4, 4, getString(R.string.menu_findme)).setIcon(android.R.drawable.ic_menu_mylocation);
        MenuItem s = menu.add(2, 3, 3, getString(R.string.menu_sounds));
        if (settings.getBoolean("SOUNDS", true)) {
            s.setIcon(android.R.drawable.ic_lock_silent_mode_off);
        } else {
            s.setIcon(android.R.drawable.ic_lock_silent_mode);
        }
        menu.add(1, 5, 5, getString(R.string.menu_search)).setIcon(android.R.drawable.ic_menu_search);
        menu.add(1, 7, 7, getString(R.string.menu_nearby_traps)).setIcon(android.R.drawable.ic_menu_compass);
        if (Defaults.ENABLE_MYTRIPS) {
            s = menu.add(1, 6, 6, getString(R.string.menu_my_trips));
            s.setIcon(android.R.drawable.ic_menu_myplaces);

            // For logged-in users, My Trips stays disabled until trips have loaded. Demo users
            // keep it enabled, so tapping it shows the not-logged-in message.
            if (!SessionManager.getInstance().isDemo())
                s.setEnabled(MyTripManager.getInstance().isLoaded());
        }
        // Added with ":Off" here. onPrepareOptionsMenu replaces this item with the title matching
        // the saved patrol setting.
        menu.add(2, 11, 11, getString(R.string.menu_patrol) + ":Off");

        menu.add(2, 9, 9, getString(R.string.menu_settings)).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(2, 8, 8, getString(R.string.menu_display_settings)).setIcon(android.R.drawable.ic_menu_mapmode);
        menu.add(2, 10, 10, getString(R.string.menu_help)).setIcon(android.R.drawable.ic_menu_help);
        menu.add(2, 99, 99, getString(R.string.menu_quit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    }

    private void saveMapSettings() {
        SharedPreferences.Editor editor = mapSettings.edit();
        // Nothing is written when the center latitude is 0 in E6 units, so such a center never
        // replaces the previously saved position and zoom.
        if (mapView.getMapCenter().getLatitudeE6() != 0) {
            editor.putFloat("LASTLAT", (float) ((double) mapView.getMapCenter().getLatitudeE6() / 1E6));
            editor.putFloat("LASTLNG", (float) ((double) mapView.getMapCenter().getLongitudeE6() / 1E6));
            editor.putInt("LASTZOOM", mapView.getZoomLevel());
            editor.commit();
        }
    }

    /**
     * Show the Report Trap Confirmation Dialog
     * 1) Timeout in 20 seconds.
     */
    private void showTrapDialog() {
        // A null or empty displayTraps list shows nothing. Any dialog already open is dismissed
        // first, so only one report dialog is ever on screen.
        if (displayTraps != null && displayTraps.size() > 0) {
            if (reportTrapDialog != null && reportTrapDialog.isShowing()) {
                reportTrapDialog.dismiss();
            }

            reportTrapDialog = new ReportTrapCalloutDialog(this, displayTraps);
            reportTrapDialog.show();
            // Cancelling the earlier countdown keeps it from closing the new dialog before its own
            // 20 seconds are up.
            if (dialogDismissTimer != null) {
                dialogDismissTimer.cancel();
            }
            dialogDismissTimer = new Timer("DialogDismiss");
            dialogDismissTimer.schedule(new TimerTask() {

                public void run() {
                    if (reportTrapDialog != null && reportTrapDialog.isShowing()) {
                        reportTrapDialog.dismiss();
                    }
                }

            }, 20000);
        }
    }

    /**
     * Build and show the search window.
     * The results are sent back to the Map Controller to process with routes etc.
     */
    private void showSearchWindow() {
        initSearchDialog();
        searchDialog.show();
    }

    private void showWaitingDialog() {
        // The progress dialog is created once and reused for later searches and routes.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(MainMapController.this, getString(R.string.please_wait), getString(R.string.routing_calculation), true);
            progressDialog.setCancelable(true);
        }
        progressDialog.show();
    }

    private void hideWaitingDialog() {
        if (progressDialog.isShowing()) {
            // hide rather than dismiss keeps the dialog object so showWaitingDialog can show it
            // again.
            progressDialog.hide();
        }
    }

    private void updateTraps() {
        // Panning is measured in pixels: the old center is projected to screen coordinates and
        // compared with the screen middle. For example, with a 480-pixel-wide map the threshold is
        // 240. An old center at (100, 400) against a middle of (240, 400) gives 140, so no
        // refresh.
        int centerX = mapView.getWidth() / 2;
        int centerY = mapView.getHeight() / 2;
        Point oldCenter = new Point();

        // Check Panning
        mapView.getProjection().toPixels(lastCenterPoint, oldCenter);
        double delta = Math.sqrt(Math.pow(oldCenter.x - centerX, 2) + Math.pow(oldCenter.y - centerY, 2));
        if (delta > mapView.getWidth() / 2) {
            lastCenterPoint = mapView.getMapCenter();
            displayUpdate();
        }
        // Runs on every tick. getTrapsInArea itself decides whether a server query is due.
        getTrapsInArea();
        // Check Zooming
        if (mapView.getZoomLevel() != lastZoom) {
            lastZoom = mapView.getZoomLevel();
            displayUpdate();
        }
    }

    private void updateSpeedometer() {
        // Speed in m/s is converted to whole kph first, then to mph, truncating each time. For
        // example, 20 m/s is 72 kph, and 72 × 0.621 = 44.7, shown as 44.
        double speed = GPSManager.getInstance().getCurrentSpeed();
        int kph = (int) (GeographicUtils.metersPerSecondToKph(speed));
        // UNITS defaults to 1, which shows mph. Any other value shows kph.
        int units = settings.getInt("UNITS", 1);

        if (units == 1) {
            speedDisplayUnits.setText(" mph");
            speedText.setText(String.valueOf((int) (kph * 0.621371192)));
        } else {
            speedDisplayUnits.setText(" kph");
            speedText.setText(String.valueOf(kph));
        }
    }

    private boolean applyMenuChoice(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case 4:
                // Find-me turns following back on and animates to the last fix. If GPS is not
                // running, the previous userLocation is used. The zoom is raised to at least 14
                // but never lowered.
                centerOnUser = true;
                try {
                    userLocation = GPSManager.getInstance().getLastLocation();
                } catch (GPSNotRunningException gpsnre) {
                }
                if (userLocation != null) {
                    mapController.animateTo(new GeoPoint((int) (userLocation.getLatitude() * 1E6), (int) (userLocation.getLongitude() * 1E6)));
                }

                if (mapView.getZoomLevel() < 14) {
                    mapController.setZoom(14);
                }
                handled = true;
                break;

            case 2:
                if (SessionManager.getInstance().isDemo()) {
                    showNotLoggedInMessage(R.string.reporttrap_not_logged_in);
                } else {
                    showReportTrap();
                }
                handled = true;
                break;

            case 1:
                showSoundThemes();
                handled = true;
                break;

            case 3:
                handled = true;
                // Only the SOUNDS preference is flipped here. onPrepareOptionsMenu updates the
                // menu icon the next time the menu opens.
                boolean sounds = settings.getBoolean("SOUNDS", true);
                if (sounds) {
                    sounds = false;
                } else {
                    sounds = true;
                }
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("SOUNDS", sounds);
                editor.commit();
                break;

            case 7:
                showNearbyTraps();
                handled = true;
                break;

            case 6:
                if (SessionManager.getInstance().isDemo()) {
                    showNotLoggedInMessage(R.string.mytrips_not_logged_in);
                } else {
                    showMyTrips();
                }
                handled = true;
                break;

            case 11:
                if (SessionManager.getInstance().isDemo()) {
                    showNotLoggedInMessage(R.string.patrol_not_logged_in);
                } else {
                    // Only the MAPDISPLAYPATROL preference is flipped here. The patrol overlay
                    // already on the map is not added or removed by this case.
                    boolean patrol = mapSettings.getBoolean("MAPDISPLAYPATROL", true);
                    if (patrol) {
                        patrol = false;
                    } else {
                        patrol = true;
                    }
                    SharedPreferences.Editor mapEditor = mapSettings.edit();
                    mapEditor.putBoolean("MAPDISPLAYPATROL", patrol);
                    mapEditor.commit();
                }
                handled = true;
                break;

            case 9:
                showSettings();
                handled = true;
                break;

            case 10:
                showHelp();
                handled = true;
                break;

            case 8:
                showDisplaySettings();
                handled = true;
                break;

            case 5:
                if (Defaults.ENABLE_SEARCH) {
                    showSearchWindow();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.search_coming_soon), Toast.LENGTH_SHORT).show();
                }
                handled = true;
                break;

            // Quit from the menu sends NextScreen 99. The back key sends 98 through quitApp(true).
            case 99:
                quitApp(false);
                handled = true;
                break;

        }
        // Ids with no case return false, so onOptionsItemSelected passes them to the default
        // handler.
        return (handled);
    }

    private void displayPatrolOverlay() {
        // Each call adds a new patrol overlay on top of the overlays already present.
        patrolPathOverlay = new PatrolPathOverlay(this);
        List<Overlay> overlays = mapView.getOverlays();
        overlays.add(patrolPathOverlay);
    }

    private void displayRouteOverlay() {
        boolean showRoutes = mapSettings.getBoolean("MAPDISPLAYROUTES", true);


        // A new route replaces the one drawn before.
        if (routeOverlay != null) {
            mapView.getOverlays().remove(routeOverlay);
        }
        // The overlay is built even when routes are hidden, so removeRouteOverlay still finds it
        // and can clear the route from RouteManager.
        routeOverlay = new RouteOverlay(this, route, this);
        if (showRoutes) {
            List<Overlay> overlays = mapView.getOverlays();
            overlays.add(routeOverlay);
        }
    }

    private void removeRouteOverlay() {
        // Clearing the route in RouteManager depends on an overlay existing. Without one, any
        // stored route is left in place.
        if (routeOverlay != null) {
            List<Overlay> overlays = mapView.getOverlays();
            overlays.remove(routeOverlay);
            mapView.invalidate();

            RouteManager.getInstance().clearRoute();
        }
    }

    private void displaySearchOverlay() {
        boolean showSearch = mapSettings.getBoolean("MAPDISPLAYSEARCH", true);

        // When search results are shown, the map centers on the first result and stops following
        // the user, so the results stay in view.
        searchOverlay = new SearchResultOverlay(this, this);
        if (showSearch) {
            List<Overlay> overlays = mapView.getOverlays();
            overlays.add(searchOverlay);
            ArrayList<SearchResult> sr = SearchManager.getInstance().getLastSearch();
            if (sr != null && sr.size() > 0) {
                SearchResult r = sr.get(0);
                mapController.setCenter(new GeoPoint((int) (r.getLatitude() * 1E6), (int) (r.getLongitude() * 1E6)));
                centerOnUser = false;
            }
        }
    }

    private void displayTrapOverlay() {
        boolean showTraps = mapSettings.getBoolean("MAPDISPLAYTRAPS", true);
        // The trap overlay is added only when MAPDISPLAYTRAPS is on and updateIcons is true.
        if (updateIcons && showTraps) {
            List<Overlay> overlays = mapView.getOverlays();
            overlays.add(trapOverlay);
        }
    }

    private void displayMyLocation() {
        List<Overlay> overlays = mapView.getOverlays();
        overlays.add(vrOverlay);
    }

    /**
     * Show the MyTrip callout dialog for the active trip.
     */
    private void displayMyTripCallout() {
        // The active trip is captured once for the share action. The edit and locate actions read
        // the active trip again when they are tapped.
        final MyTrip t = MyTripManager.getInstance().getActiveTrip();
        myTripDialog = new MyTripsCalloutDialog(this, new MyTripsCalloutDialog.MyTripsCalloutListener() {

            public void onEditMyTrip() {
                final MyTrip t = MyTripManager.getInstance().getActiveTrip();
                Intent mIntent = new Intent();
                mIntent.putExtra("NextScreen", 10);
                mIntent.putExtra("PreviousScreen", 2);
                mIntent.putExtra("trip", t.getTripId());
                setResult(RESULT_OK, mIntent);
                finish();

            }

            public void onNewMyTrip() {
                // A new trip point needs a position. Without a fix, or with GPS not running, the
                // tap does nothing.
                boolean hasLocation = false;
                try {
                    if (GPSManager.getInstance().getLastLocation() != null) {
                        hasLocation = true;
                    } else {
                        hasLocation = false;
                    }
                } catch (GPSNotRunningException e2) {
                }

                if (hasLocation) {
                    showMyTripAddPoint();
                }
            }

            public void onShareMyTrip() {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // The email body is the configured text followed by the trip id. The
                // message/rfc822 type makes the chooser offer email apps.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body) + t.getTripId());
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                sendIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(sendIntent, "Send Email Using:"));
            }

            public void onLocateMyTrip() {
                final MyTrip t = MyTripManager.getInstance().getActiveTrip();
                // A trip whose origin latitude or longitude is 0 is not located. Otherwise the map
                // moves there and stops following the user.
                if (t != null && t.getOriginLat() != 0 && t.getOriginLon() != 0) {
                    mapController.setCenter(new GeoPoint((int) (t.getOriginLat() * 1E6), (int) (t.getOriginLon() * 1E6)));
                    centerOnUser = false;
                }
            }

        }, t);
        myTripDialog.show();
    }

    private void displayMyTripOverlays() {

        final MyTrip t = MyTripManager.getInstance().getActiveTrip();

        boolean showTrips = mapSettings.getBoolean("MAPDISPLAYTRIPS", true);
        // The overlay is added only when trips are shown and a trip is active.
        if (showTrips && t != null) {
            List<Overlay> overlays = mapView.getOverlays();
            overlays.add(myTripOverlay);
        }
        // The control bar goes above the map once, whatever the display setting.
        if (t != null && findViewById(R.id.layoutMyTripController) == null) {
            ((LinearLayout) findViewById(R.id.layoutMain)).addView(generateMyTripsControlBar(t), 0);
        }
    }

    //<MyTrip bar stuff>

    public View generateMyTripsControlBar(final MyTrip t) {
        View controlBar;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent. displayMyTripOverlays inserts it at index 0 of layoutMain,
        // above the map.
        controlBar = inflater.inflate(R.layout.mytrip_control_bar, null);

        String titleText = t.getName();
        // Names longer than 30 characters are cut to their first 30, so the title fits the bar.
        if (titleText.length() > 30) {
            titleText = titleText.substring(0, 30);
        }
        TextView title = (TextView) controlBar.findViewById(R.id.txtMyTripName);
        title.setText(titleText);

        Button recordBtn = (Button) controlBar.findViewById(R.id.btnRecord);
        boolean recording = false;
        // Status "A", in any case, means the trip is recording. Building the bar then starts
        // recording and shows the pause label.
        if (t.getStatus().equalsIgnoreCase("A")) {
            recording = true;
        }
        if (recording) {
            recordBtn.setSelected(true);
            recordBtn.setText(R.string.mytrips_pause_button);
            MyTripManager.getInstance().startRecording();
        }
        recordBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // If selected, that means record is currently on.
                if (v.isSelected()) {
                    ((Button) v).setText(R.string.mytrips_record_button);
                    v.setSelected(false);
                    MyTripManager.getInstance().stopRecording();
                    updateMyTripControlBar();
                }
                // If not selected, make it selected and start recording.
                else {
                    ((Button) v).setText(R.string.mytrips_pause_button);
                    v.setSelected(true);
                    MyTripManager.getInstance().startRecording();
                    updateMyTripControlBar();
                }
            }
        });

        Button detailsBtn = (Button) controlBar.findViewById(R.id.btnDetails);
        detailsBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                final MyTrip t = MyTripManager.getInstance().getActiveTrip();
                Intent mIntent = new Intent();
                mIntent.putExtra("NextScreen", 10);
                mIntent.putExtra("PreviousScreen", 2);
                mIntent.putExtra("trip", t.getTripId());
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });

        Button locateBtn = (Button) controlBar.findViewById(R.id.btnLocate);
        locateBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                final MyTrip t = MyTripManager.getInstance().getActiveTrip();
                if (t != null && t.getOriginLat() != 0 && t.getOriginLon() != 0) {
                    mapController.setCenter(new GeoPoint((int) (t.getOriginLat() * 1E6), (int) (t.getOriginLon() * 1E6)));
                    centerOnUser = false;
                }

            }
        });

        Button addBtn = (Button) controlBar.findViewById(R.id.btnAdd);
        boolean hasLocation = false;
        try {
            if (GPSManager.getInstance().getLastLocation() != null) {
                hasLocation = true;
            } else {
                hasLocation = false;
            }
        } catch (GPSNotRunningException e2) {
        }

        // Adding a point needs both an active recording and a GPS fix. Otherwise the add button
        // starts disabled.
        if (recording && hasLocation) {
            addBtn.setEnabled(true);
        } else {
            addBtn.setEnabled(false);
        }
        addBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showMyTripAddPoint();
            }
        });

        return controlBar;
    }

    private void updateMyTripControlBar() {
        boolean recording = MyTripManager.getInstance().isRecording();
        boolean hasLocation = false;
        try {
            if (GPSManager.getInstance().getLastLocation() != null) {
                hasLocation = true;
            } else {
                hasLocation = false;
            }
        } catch (GPSNotRunningException e2) {
        }

        // Finds the bar inserted by displayMyTripOverlays, so it must already be on screen when
        // the record button is clicked.
        final View vg = findViewById(R.id.layoutMyTripController);

        Button addBtn = (Button) vg.findViewById(R.id.btnAdd);
        if (recording && hasLocation) {
            addBtn.setEnabled(true);
        } else {
            addBtn.setEnabled(false);
        }
    }
    //</MyTrip bar stuff>

    private void displayUpdate() {
        if (trapOverlay != null) {
            // forceUpdate makes the trap overlay redraw. Every StaticTrapOverlay found in the list
            // is removed from it.
            trapOverlay.forceUpdate();
        }

        Iterator<Overlay> i = mapView.getOverlays().iterator();
        while (i.hasNext()) {
            Overlay o = i.next();
            if (o instanceof StaticTrapOverlay) {
                mapView.getOverlays().remove(o);
            }
        }
    }

    /**
     * Is the trap on the map display area?
     *
     * @param t
     * @return
     */
    private boolean onMapView(Trap t) {
        int deltaLatE6 = (int) Math.abs((t.getLat() * 1E6) - mapView.getMapCenter().getLatitudeE6());
        int deltaLonE6 = (int) Math.abs((t.getLat() * 1E6) - mapView.getMapCenter().getLatitudeE6());

        return ((deltaLatE6 < (mapView.getLatitudeSpan() / 2)) && (deltaLonE6 < (mapView.getLongitudeSpan() / 2)));
    }

    private void getTrapsInArea() {
        // Time since the last query sent, not since the last call, because lastUpdateTime only
        // changes when a query goes out.
        long deltaSinceLastNotification = System.currentTimeMillis() - lastUpdateTime;

        double lat = (double) mapView.getMapCenter().getLatitudeE6() / 1E6;
        double lng = (double) mapView.getMapCenter().getLongitudeE6() / 1E6;

        GeoPoint search = mapView.getMapCenter();
        GeoPoint leftSide = new GeoPoint(mapView.getMapCenter().getLatitudeE6(),
                mapView.getMapCenter().getLongitudeE6() - (mapView.getLongitudeSpan() / 2));
        // The radius is the ground distance from the center to the left edge at the same latitude,
        // in km divided by 1.6119, capped at 3. For example, 8059.5 m gives 8.0595 / 1.6119 = 5,
        // so the cap makes it 3.
        double miles = (GeographicUtils.geographicDistance(mapView.getMapCenter(), leftSide) / 1000.0) / 1.6119;
        if (miles > 3) {
            miles = 3;
        }
        // On the first call the query point is the current center, so the distance is 0 and only
        // the time test can trigger.
        if (lastUpdatePoint == null) lastUpdatePoint = search;
        double elapsedDistance = (GeographicUtils.geographicDistance(search, lastUpdatePoint) / 1000.0) / 1.6119;

        boolean outsideDistance = false;
        if (elapsedDistance > miles) {
            outsideDistance = true;
        }
        boolean withinTime = false;
        // With the one-second timer calling this, the time test alone sends a query about every 3
        // to 4 seconds.
        if (deltaSinceLastNotification > 3000) {
            withinTime = true;
        }
        // The time stamp and point are reset only when a request is sent, so both tests measure
        // from the last server request.
        if (outsideDistance || withinTime) {
            lastUpdateTime = System.currentTimeMillis();
            lastUpdatePoint = search;
            displayUpdate();
            updateTrapsWithServer(lat, lng, miles);
        }
    }

    private void updateTrapsWithServer(double lat, double lon, double radius) {
        Log.i(LOGNAME, "Querying Radius:" + radius + " km");
        // Message id 2 routes the reply to the trap-update case in onResponse.
        Message msg = new HttpMessage(2,
                new TrapResponseParser(),
                "https://www.alerts.example/api/alrtserv.php",
                XmlWriter.requestAllTrapsInArea(lat, lon, radius));
        // The query center and radius travel with the message, so onResponse can tell TrapManager
        // which area the returned traps cover.
        HashMap<String, Double> ext = new HashMap<String, Double>();
        ext.put("lat", new Double(lat));
        ext.put("lon", new Double(lon));
        ext.put("radius", new Double(radius));
        msg.setExtras(ext);
        try {
            // The request runs asynchronously, and this activity receives the reply through
            // onResponse.
            ApplicationManager.getInstance().handleAsyncMessage(msg, this);
        } catch (UnknownWorkerException e) {
            Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
        }
    }

    private void displayRunningNotification() {
        MainController.background = true;
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nm = (NotificationManager) getSystemService(ns);
        int icon = R.drawable.notification_bar_logo;
        CharSequence text = "Dranobex is active";
        long time = System.currentTimeMillis();
        String expandedText = getString(R.string.notification_status_text);
        String expandedTitle = "Dranobex";
        Intent intent = new Intent(this, MainController.class);
        intent.putExtra("RESTART", true);
        // Tapping the notification opens MainController with RESTART set. FLAG_UPDATE_CURRENT
        // reuses one pending intent for request code 0 and refreshes its extras.
        PendingIntent launchIntent = PendingIntent.getActivity(this, 0, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Creating a channel that already exists with the same values does nothing, so calling
        // this on every pause is harmless.
        nm.createNotificationChannel(new NotificationChannel("Dranobex", expandedTitle, NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, "Dranobex").setSmallIcon(icon).setTicker(text).setWhen(time)
                .setContentTitle(expandedTitle).setContentText(expandedText).setContentIntent(launchIntent).build();
        // FLAG_NO_CLEAR keeps "clear all" from removing the notification. onCreate cancels it by
        // the same id, 2.
        n.flags = n.flags | Notification.FLAG_NO_CLEAR;
        nm.notify(2, n);
    }

    private void showSettings() {
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 4);
        mIntent.putExtra("PreviousScreen", 2);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    private void showMyTripAddPoint() {
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 16);
        mIntent.putExtra("PreviousScreen", 2);
        // userLocation is the last GPS fix, or the saved map position when there is none, because
        // initMap never leaves it null.
        mIntent.putExtra("lat", userLocation.getLatitude());
        mIntent.putExtra("lon", userLocation.getLongitude());
        setResult(RESULT_OK, mIntent);
        finish();
    }

    private void showReportTrap() {
        ReportTrapDialog dialog = new ReportTrapDialog(this, this);
        dialog.show();
    }

    private void showSearch() {
        displaySearchOverlay();
    }

    private void showSoundThemes() {
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 19);
        mIntent.putExtra("PreviousScreen", 2);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    private void showNearbyTraps() {
        double latitude;
        double longitude;

        latitude = (double) mapView.getMapCenter().getLatitudeE6() / 1E6;
        longitude = (double) mapView.getMapCenter().getLongitudeE6() / 1E6;

        // The user's position takes precedence over the map center. The center is used only when
        // userLocation is null.
        if (userLocation != null) {
            latitude = userLocation.getLatitude();
            longitude = userLocation.getLongitude();
        }

        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 5);
        mIntent.putExtra("PreviousScreen", 2);
        mIntent.putExtra("lat", latitude);
        mIntent.putExtra("lon", longitude);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    private void showTrapDetail(Trap trap) {
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 6);
        mIntent.putExtra("PreviousScreen", 2);
        // Only the trap id is passed. The next screen looks up the trap from it.
        mIntent.putExtra("trap", trap.getId());
        setResult(RESULT_OK, mIntent);
        finish();
    }

    private void showError() {
        // A null message falls back to the post-trap error text. Resetting to null afterwards
        // means a later error that sets no text of its own gets that default.
        if (errorMessage == null) {
            Toast.makeText(this, getString(R.string.post_trap_error), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        errorMessage = null;
    }

    private void showSystemMessage() {
        if (systemMessage != null) {
            // The popup body is HTML: the message, a line break and, when a URL exists, a link
            // whose text is the button label or, failing that, the URL itself.
            String htmlMessage = systemMessage.getMessage() + "<br/>";
            if (systemMessage.getUrl() != null) {
                htmlMessage += "<a href=\"" + systemMessage.getUrl() + "\">";
                if (systemMessage.getButton() != null) {
                    htmlMessage += systemMessage.getButton();
                } else {
                    htmlMessage += systemMessage.getUrl();
                }
                htmlMessage += "<a>";
            }
            popup = new PopupDialog(this, systemMessage.getTitle(), htmlMessage, true);
            popup.show();
        }
    }

    private void showNotLoggedInMessage(int resourceId) {
        // Choosing login tears everything down before finishing: services are stopped, the session
        // is logged out, trips are cleared and the background service is stopped. NextScreen 13 is
        // then returned.
        dialog = new NotLoggedInDialog(this, resourceId, new NotLoggedInDialog.OnLoginListener() {

            public void login() {
                stopServices();
                SessionManager.getInstance().logout();
                MyTripManager.getInstance().clear();
                stopService(new Intent(getBaseContext(), DranobexService.class));

                Intent mIntent = new Intent();
                mIntent.putExtra("NextScreen", 13);
                mIntent.putExtra("PreviousScreen", 2);
                setResult(RESULT_OK, mIntent);
                finish();
            }

        });
        dialog.show();
    }

    private void showHelp() {
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 8);
        mIntent.putExtra("PreviousScreen", 2);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    private void showDisplaySettings() {
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 7);
        mIntent.putExtra("PreviousScreen", 2);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    private void showMyTrips() {
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 9);
        mIntent.putExtra("PreviousScreen", 2);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    private void showSearchResult(SearchResult result) {
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 17);
        mIntent.putExtra("PreviousScreen", 2);
        mIntent.putExtra("searchresult", result);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    private void showRoute() {
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 18);
        mIntent.putExtra("PreviousScreen", 2);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    private void showPlaceTrap(int trapType) {
        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 14);
        mIntent.putExtra("PreviousScreen", 2);
        mIntent.putExtra("lat", (double) mapView.getMapCenter().getLatitudeE6() / 1E6);
        mIntent.putExtra("lon", (double) mapView.getMapCenter().getLongitudeE6() / 1E6);
        mIntent.putExtra("traptype", trapType);
        mIntent.putExtra("zoomlevel", mapView.getZoomLevel());

        setResult(RESULT_OK, mIntent);
        finish();
    }

    private void quitApp(boolean confirm) {
        stopServices();
        Intent mIntent = new Intent();
        // confirm true, used by the back key, returns 98. false, used by the menu, returns 99.
        // Services are stopped first in both cases.
        if (confirm) {
            mIntent.putExtra("NextScreen", 98);
        } else {
            mIntent.putExtra("NextScreen", 99);
        }
        mIntent.putExtra("PreviousScreen", 2);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    public void onResponse(Message msg, Response res) {
        switch (msg.getId()) {
            case 1: {
                // On success, the area is refreshed and reportTrap, when one is set, is added to
                // TrapManager.
                if (res instanceof SimpleMapResponse) {

                    getTrapsInArea();

                    try {
                        if (reportTrap != null)
                            TrapManager.getInstance().addTrap(reportTrap);
                    } catch (UserLoginException e) {
                        Log.e(LOGNAME, "Unable to sync Traps with TrapManager: User is not logged in");
                    }

                } else if (res instanceof ErrorResponse) {
                    Log.e(LOGNAME, "Post Traps Error:" + ((ErrorResponse) res).getError().getDetails());
                    errorMessage = ((ErrorResponse) res).getError().getDetails();
                    mHandler.post(mShowError);
                } else {
                    Log.e(LOGNAME, "Unable to post trap:Unknown");
                    mHandler.post(mShowError);
                }
            }
            break;

            case 2: {
                Log.i(LOGNAME, "Received Traps Update");
                // The extras are the center and radius stored by updateTrapsWithServer, so the
                // unchecked cast matches what was put there.
                HashMap<String, Double> extras = (HashMap<String, Double>) msg.getExtras();
                double radius = extras.get("radius");
                double lat = extras.get("lat");
                double lon = extras.get("lon");

                if (res instanceof TrapResponse) {
                    ArrayList<Trap> traps = ((TrapResponse) res).getTraps();
                    try {
                        // The traps are stored for the queried area. The map redraw is posted to
                        // the UI thread, and the background service is told to recheck traps.
                        TrapManager.getInstance().addTrapsToList(traps, lat, lon, radius);
                    } catch (UserLoginException e) {
                        Log.e(LOGNAME, "Unable to sync Traps with TrapManager: aUser is not logged in");
                    }
                    mHandler.post(mUpdateMap);
                    DranobexService.forceTrapUpdate();
                } else if (res instanceof ErrorResponse) {
                    DranobexError error = ((ErrorResponse) res).getError();
                    // When the server gives no response, an empty list is recorded for the same
                    // area, as if the server had returned no traps. Other errors are only logged.
                    if (error.getType() == DranobexError.TYPE_NO_RESPONSE) {
                        try {
                            TrapManager.getInstance().addTrapsToList(new ArrayList<Trap>(), lat, lon, radius);
                        } catch (UserLoginException e) {
                            Log.e(LOGNAME, "Unable to sync Traps with TrapManager: User is not logged in");
                        }

                    } else {
                        Log.e(LOGNAME, "Error Traps Update:" + ((ErrorResponse) res).getError().getDetails());
                    }
                } else {
                    Log.e(LOGNAME, "Error Traps Update:Unknown");
                }
            }
            break;
        }
    }

    protected boolean isRouteDisplayed() {
        // Always false.
        return (false);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Resetting the time stamp to now delays the next time-based trap query by at least 3
        // seconds.
        lastUpdateTime = System.currentTimeMillis();
    }

    public void onTap(List<Trap> traps) {
        // Called when traps are tapped on the overlay. The dialog is posted to mHandler so it
        // opens on the UI thread.
        displayTraps = traps;
        mHandler.post(mShowReportTrapDialog);
    }

    public void onLocationChanged(Location location) {
        userLocation = location;

        if (centerOnUser) {
            // The map recenters only while following is on. The fix is always stored for later
            // use.
            mapController.setCenter(new GeoPoint((int) (userLocation.getLatitude() * 1E6), (int) (userLocation.getLongitude() * 1E6)));
        }
    }

    public void updateSpeedAndDirection(float speed, int direction) {
        // Below 10 kph the radar arc widens to a full 360°, since direction is unreliable when
        // slow. For example, 2 m/s is 7.2 kph, giving 360. The bearing is updated at every speed.
        if (GeographicUtils.metersPerSecondToKph(speed) < 10) {
            vrOverlay.setArc(360);
        }

        vrOverlay.setBearing(direction);
    }

    public void updateDynamicArcAndRadius(int arc, float radius) {
        vrOverlay.setArc(arc);
        vrOverlay.setRadius(radius);
    }

    public void onReportTrapSelection(int trapType) {
        showPlaceTrap(trapType);
    }

    public void onServiceResponse(Response response) {
        // Errors become a toast and system messages become a popup, both posted to the UI thread.
        // Other response types are ignored.
        if (response instanceof ErrorResponse) {
            DranobexError error = ((ErrorResponse) response).getError();
            errorMessage = error.getDetails();
            mHandler.post(mShowError);
        } else if (response instanceof SystemMessageResponse) {
            this.systemMessage = (SystemMessageResponse) response;
            mHandler.post(mShowSystemMessage);
        }
    }

    public void onActiveTrapUpdate(ArrayList<Trap> traps) {
        boolean update = false;
        // The update flag is set when the size differs or any new trap id is missing from the old
        // list. For example, ids [5,7] after [7,5] cause no update, while [5,8] after [5,7] does.
        synchronized (activeTraps) {
            if (traps.size() == activeTraps.size()) {
                for (Trap t : traps) {
                    if (contains(t, activeTraps)) {
                        continue;
                    } else {
                        update = true;
                        break;
                    }
                }
            } else {
                update = true;
            }
            activeTraps = traps;
        }

        // An empty list never triggers the animation or the popup, even when it differs from the
        // previous one.
        if (update && activeTraps != null && activeTraps.size() > 0) {
            Log.i(LOGNAME, "Updating. Number of Active Trap Notification:" + traps.size());
            trapOverlay.setAnimated(traps);

            displayUpdate();

            DranobexInlineService.TrapNotified tn = DranobexService.hasTrapBeenSent(activeTraps.get(0));
            // The popup opens at most once per trap, as tracked by DranobexService. Only the first
            // active trap is considered.
            if (tn == null || !tn.isPopup()) // Only perform the action to open the popup if it has not been called yet
            {
                // DISPLAYPOPUP defaults to false, so the popup only opens when the user turned it
                // on. Acknowledging the trap stops it opening again for that trap.
                boolean display = settings.getBoolean("DISPLAYPOPUP", false);
                if (display) { // If the popup is set to display, do it.
                    if (activeTraps != null && activeTraps.size() > 0) {
                        displayTrap = activeTraps.get(0);
                        displayTraps = activeTraps.subList(0, 1);

                        mHandler.post(mShowReportTrapDialog);
                        DranobexService.acknowledgePopup(displayTrap);
                    }
                }
            }
        }

    }

    private boolean contains(Trap trap, ArrayList<Trap> trapList) {
        for (Trap t : trapList) {
            // Traps match by getId compared with ==, so two traps with the same id count as the
            // same trap.
            if (t.getId() == trap.getId()) {
                return true;
            }
        }
        return false;
    }

    public void onTap(MyTripPoint point) {
        Log.i(LOGNAME, "Trip Point Pressed");

        Intent mIntent = new Intent();
        mIntent.putExtra("NextScreen", 16);
        mIntent.putExtra("PreviousScreen", 2);
        // Reuses the add-point screen code 16, but passes the point id under pointedit instead of
        // a position.
        mIntent.putExtra("pointedit", point.getPointId());

        setResult(RESULT_OK, mIntent);
        finish();
    }

    // SearchListener
    public void onSearchError(String message) {
        // The waiting dialog is hidden first. The passed message is not shown; the toast uses the
        // search_error text.
        mHandler.post(mHideWaitingDialog);
        errorMessage = getString(R.string.search_error);
        mHandler.post(mShowError);
    }

    public void onSearchResult(ArrayList<SearchResult> results) {
        mHandler.post(mHideWaitingDialog);
        // A null or empty result list is reported as an empty search instead of drawing an
        // overlay.
        if (results != null && !(results.size() == 0)) {
            activeSearch = results;
            mHandler.post(mShowSearch);
        } else {
            errorMessage = getString(R.string.search_empty);
            mHandler.post(mShowError);
        }
    }

    public void onSearchResultSelected(SearchResult result) {
        showSearchResult(result);
    }

    // RouteListener
    public void onRoute(Route route) {
        mHandler.post(mHideWaitingDialog);
        Log.i(LOGNAME, "Route Received:");
        // The route is stored before posting, so mShowRouteOverlay draws this route on the UI
        // thread.
        this.route = route;
        mHandler.post(mShowRouteOverlay);
    }

    public void onRouteError(String errorMsg) {
        mHandler.post(mHideWaitingDialog);
        Log.e(LOGNAME, "Routing Error:" + errorMsg);
        errorMessage = errorMsg;
        mHandler.post(mShowError);
    }

    // RouteStepClickListener
    public void onRouteStepSelected(RoutePoint point) {
        showRoute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back does not simply close the screen. It stops services and returns NextScreen 98. The
        // power key also sets the background wake lock before normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            quitApp(true);
            handled = true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_POWER) {
                ApplicationManager.getInstance().setBackgroundWakeLock(this);
            }
            handled = super.onKeyDown(keyCode, event);
        }

        return (handled);
    }


    /**
     * Created during construction on the main thread, so every Runnable posted here from timers or
     * worker callbacks runs on the UI thread.
     */
    private final Handler mHandler = new Handler();

    final Runnable mUpdateMap = new Runnable() {
        public void run() {
            displayUpdate();
        }
    };

    final Runnable mShowError = new Runnable() {
        public void run() {
            showError();
        }
    };

    final Runnable mForceTrapUpdate = new Runnable() {
        public void run() {
            // A time of 0 makes getTrapsInArea's time test pass, forcing a fresh query whatever
            // the distance moved.
            lastUpdateTime = 0; // Load Fresh Data
            getTrapsInArea();
        }
    };

    final Runnable mShowMyTrip = new Runnable() {
        public void run() {
            displayMyTripOverlays();
        }
    };

    final Runnable mShowSearch = new Runnable() {
        public void run() {
            showSearch();
        }
    };

    final Runnable mShowSearchDialog = new Runnable() {
        public void run() {
            showSearchWindow();
        }
    };

    final Runnable mShowReportTrapDialog = new Runnable() {
        public void run() {
            showTrapDialog();
        }
    };

    final Runnable mHideWaitingDialog = new Runnable() {
        public void run() {
            hideWaitingDialog();
        }
    };

    final Runnable mShowRouteOverlay = new Runnable() {
        public void run() {
            // The overlay is replaced first, then the map is invalidated so the new route is drawn
            // at once.
            displayRouteOverlay();
            mapView.invalidate();
        }
    };

    final Runnable mShowSystemMessage = new Runnable() {
        public void run() {
            showSystemMessage();
        }
    };


    /**
     * Set just before mShowError is posted. showError reads it and resets it to null.
     */
    private String errorMessage = "";

}
