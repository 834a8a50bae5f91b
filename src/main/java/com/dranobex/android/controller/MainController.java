/*
 * Runs the app's entry screen: it sets up the session, the GPS, device details and shared
 * services, then leads the user from a splash screen through a login, signup or demo chooser to
 * the map screen. Child screens are launched for a result under numeric request codes, and
 * onActivityResult reads the "NextScreen" extra they return to pick what to launch next, so every
 * screen comes back through this activity. currentActivity, referenceActivity, referenceTrip,
 * running and showAnimation are written in onSaveInstanceState and read back in onCreate, so
 * navigation survives recreation. Some session callbacks post Runnables to mHandler to show the
 * chooser or an error toast. Leaving the map either keeps a background service alive behind an
 * ongoing notification or stops the service and the managers.
 */
package com.dranobex.android.controller;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.mob4hire.android.tools.RemoteExceptionLogger;
import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.activity.preference.HelpAndFeedbackPreferenceScreen;
import com.dranobex.android.app.ApplicationManager;
import com.dranobex.android.app.DataLoadedListener;
import com.dranobex.android.app.ExistingServiceException;
import com.dranobex.android.app.GPSManager;
import com.dranobex.android.app.GPSNotRunningException;
import com.dranobex.android.app.InvalidUserException;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.MyTripManager;
import com.dranobex.android.app.SessionListener;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.app.UserLoginException;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.service.ErrorService;
import com.dranobex.android.app.service.SystemMessageService;
import com.dranobex.android.controller.component.ImageButtonAdapter;
import com.dranobex.android.controller.component.ImageButtonDetail;
import com.dranobex.android.model.User;
import com.dranobex.android.service.DranobexService;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Controller controlling the main screen of the application
 */


public class MainController extends Controller implements SessionListener,
		DataLoadedListener
{
	/**
	 * The shared session singleton: created by initialize(this) on first use, otherwise fetched
	 * with getInstance().
	 */
	private SessionManager sessionManager;
	/**
	 * The "logging in" spinner made by checkUserLogin and loginUser. Later paths may find it null
	 * or already closed, so they check both before dismissing it.
	 */
	private ProgressDialog progressDialog;
	private String LOGNAME = "MainController";
	/**
	 * Item ids for the chooser built in showImageButtonAdapter. LOGIN is also request code 0,
	 * which the login screen's result arrives under.
	 */
	private static final int LOGIN = 0;
	private static final int SIGNUP = 1;
	private static final int DEMO = 2;

	private ImageButtonAdapter adapter;
	private ListView view;
	/**
	 * True only while an automatic reconnect started by checkUserLogin is pending. onLoginError
	 * uses it to show the error toast once, then clears it.
	 */
	private boolean checkLogin;

	/**
	 * File name in the external storage root that the camera writes to. The request 11 result
	 * reads it into the media store and then deletes it.
	 */
	private final String TMP_FILEPATH = "Dranobex.png";

	private User user;
	/**
	 * True until the splash screen returns (request 3). It is saved across recreation so the
	 * splash is not replayed.
	 */
	private boolean showAnimation = true;

	/**
	 * referenceTrip and referenceActivity record which trip and which screen (10, 15 or 16) asked
	 * for a picture. Camera and gallery results do not carry this, so requests 11 and 12 use these
	 * fields to route the image back.
	 */
	private String referenceTrip;
	private int referenceActivity;
	/**
	 * Set by onUserLoggedIn and cleared by logout. When it is restored as true, onCreate goes
	 * straight to the map.
	 */
	private boolean running = false;
	/**
	 * Request code of the most recently launched child, saved under "lastpage".
	 */
	private int currentActivity = -1;

	private int oldScreenTimeout = 0;

	/**
	 * While true, stopBackgroundService does nothing, so the service, GPS, managers and
	 * notification outlive finish() and onDestroy.
	 */
	private boolean keepRunning = false;

	/**
	 * One-shot text for showError. When it is null the generic login error string is shown
	 * instead.
	 */
	private String errorMessage = null;

	/**
	 * Static flag checked in onResume: when true the map is reopened and the flag cleared.
	 * stopBackgroundService also resets it.
	 */
	public static boolean background = false;

	/**
	 * Runnables posted here run on the thread that built the activity. finalizeCleanup removes any
	 * that are still pending.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Optional message for showWaitDialog. When it is null the dialog keeps its current text.
	 */
	private static String dialogMessage = null;

	/**
	 * The three Runnables wrap UI methods so listener callbacks can queue them on mHandler, and
	 * finalizeCleanup can cancel them by identity.
	 */
	final Runnable mShowError = new Runnable() {
		public void run()
		{
			showError();
		}
	};

	final Runnable mInitialDialog = new Runnable() {
		public void run()
		{
			initialDialog();
		}
	};

	final Runnable mShowWaitDialog = new Runnable() {
		public void run()
		{
			showWaitDialog();
		}
	};

	public MainController()
	{

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i(LOGNAME, "Recreate");
		background = false;

		// On the first creation the singleton is initialized with this activity. Later creations
		// reuse the existing instance.
		if (!SessionManager.isInitialized())
		{
			sessionManager = SessionManager.initialize(this);
		}
		else
		{
			sessionManager = SessionManager.getInstance();
		}

		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("animation"))
			{
				showAnimation = savedInstanceState.getBoolean("animation");
			}

			// When the saved state says the user was logged in, the session's login state is
			// restored before any screen is chosen.
			if (savedInstanceState.getBoolean("loggedin"))
			{
				try
				{
					SessionManager.getInstance().forceLogin();

				}
				catch (UserLoginException e)
				{
				}
			}

			// These keys are always written together in onSaveInstanceState. getInt yields 0 only
			// if the bundle came from elsewhere.
			currentActivity = savedInstanceState.getInt("lastpage");
			referenceActivity = savedInstanceState.getInt("refActivity");
			referenceTrip = savedInstanceState.getString("refTripId");
			running = savedInstanceState.getBoolean("running");
		}

		Log.i(LOGNAME, "Running:" + running);
		// A saved "running" flag, set at login and cleared at logout, or a launch from the ongoing
		// notification skips the splash and login and reopens the map.
		if (running)
		{
			startMapView();
		}
		else
		{

			Intent i = getIntent();
			// The "RESTART" extra comes from the PendingIntent built in
			// displayRunningNotification.
			if (i != null && i.hasExtra("RESTART"))
			{
				startMapView();
			}
			else
			{
				// This is the normal cold start: the splash screen, or a direct login check if the
				// splash has already run.
				init();
			}
		}

	}

	/**
	 * Called from every onStart, so it runs again each time the activity becomes visible. The
	 * service registrations it makes catch ExistingServiceException to tolerate these repeats.
	 */
	private void startupSequence()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen density is stored globally for other screens to use.
		Defaults.DisplayDensity = dm.density;

		//Check the SD card
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			// Photos are staged on external storage (TMP_FILEPATH), so the camera feature is
			// disabled when that storage is not mounted.
			Defaults.ENABLE_CAMERA = false;
			Toast.makeText(this, getString(R.string.nosd_error_text),
					Toast.LENGTH_LONG).show();
		}

		//Start the GPS
		try
		{
			// If the GPS fails to start, a dialog is shown whose buttons finish the activity.
			// Startup does not stop here and continues meanwhile.
			GPSManager.getInstance().start(this);
		}
		catch (GPSNotRunningException e)
		{
			showUnrecoverableError();
		}

		// Defaults to true so that a failed check does not open a second error dialog.
		boolean gpsEnable = true;

		try
		{
			gpsEnable = GPSManager.getInstance().isGPSEnabled();
		}
		catch (GPSNotRunningException e1)
		{
			Log.e(LOGNAME, "You know those errors that shouldn't happen. Well this is one:"+ e1.getMessage());
		}

		//Show an unrecover error if the GPS is not enabled
		if (!gpsEnable)
		{
			showUnrecoverableError();
		}

		//Populate some important device specific items
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		Defaults.APP_DEVICEID = mTelephonyMgr.getDeviceId();
		// Built as "<SIM operator>-<Build.PRODUCT>-<software version>", and also used as the tag
		// for the remote exception logger.
		Defaults.APP_DEVICETYPE = mTelephonyMgr.getSimOperatorName() + "-"
				+ Build.PRODUCT + "-"
				+ mTelephonyMgr.getDeviceSoftwareVersion();

		Log.d(LOGNAME, Defaults.APP_DEVICEID + ":" + Defaults.APP_DEVICETYPE);

		//Keep the screen on
		ApplicationManager.getInstance().setBrightWakeLock(this);

		// Gives the trip manager a localized message to use for its errors.
		MyTripManager.getInstance().setErrorString(
				getString(R.string.trips_error_message));
		// Registers error and system message services with the application manager under ids 1 and
		// 3.
		initErrorListener();
		initSystemMessageListener();

		if (Defaults.ENABLE_REMOTEDEBUGGING)
		{

			try
			{
				// Replaces the process-wide uncaught exception handler with a remote logger tagged
				// "Release-<version>-<device id>-<device type>". If creating it throws, the
				// message is shown as a toast.
				Thread.setDefaultUncaughtExceptionHandler(new RemoteExceptionLogger(
						this, "Release-" + Defaults.VERSION + "-"
								+ Defaults.APP_DEVICEID + "-"
								+ Defaults.APP_DEVICETYPE,
						"http://crashreports.example/files/trace/upload.php"));
			}
			catch (Exception e)
			{
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.i(LOGNAME, "onStart Main");
		if (Defaults.ENABLE_ANALYTICS)
		{
			// The analytics session opened here is closed in finalizeCleanup.
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}

		startupSequence();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{

		Log.i(LOGNAME, "Resume MainController");
		super.onResume();

		Log.d(LOGNAME, "Service Running?:" + background);
		// When the flag is set, the map is reopened and the flag cleared, so this happens once per
		// set.
		if (background)
		{
			startMapView();
			background = false;
		}

	}

	@Override
	protected void onStop()
	{
		Log.i(LOGNAME, "Pausing Main");

		if (sessionManager != null)
		{
			// The listener is removed so session callbacks do not reach a stopped activity.
			// checkUserLogin and showImageButtonAdapter add it again.
			sessionManager.removeListener(this);
		}

		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		finalizeCleanup();

	}

	private void finalizeCleanup()
	{
		// This is a no-op while keepRunning is true, so a chosen background run survives the
		// destroy.
		stopBackgroundService();
		if (Defaults.ENABLE_ANALYTICS)
		{
			FlurryAgent.onEndSession(this);
		}

		if (sessionManager != null)
		{
			sessionManager.removeListener(this);
		}

		ApplicationManager.getInstance().releaseWakeLock();
		
		// Only demo sessions have their stored details reset on destroy.
		if(sessionManager!=null && sessionManager.isDemo())
		{
			this.sessionManager.resetStoredDetails();
		}

		// Removing queued Runnables stops them from touching dialogs or views of a destroyed
		// activity.
		mHandler.removeCallbacks(mShowError);
		mHandler.removeCallbacks(mInitialDialog);
		mHandler.removeCallbacks(mShowWaitDialog);
		Log.e(LOGNAME, "Shutting down all services");
		

	}

	private void showWaitDialog()
	{
		// Only re-shows an existing spinner. Nothing happens if no spinner has been created yet.
		if (progressDialog != null)
		{
			if (dialogMessage != null)
			{
				progressDialog.setMessage(dialogMessage);
			}

			progressDialog.show();
		}
	}

	private static final int NOTIFICATION_ID = 2;

	/**
	 * Posts notification id 2, which cannot be dismissed. Tapping it relaunches this activity with
	 * "RESTART", so onCreate opens the map directly.
	 */
	private void displayRunningNotification()
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getSystemService(ns);

		int icon = R.drawable.notification_bar_logo;
		CharSequence tickerText = "Dranobex is active";
		long when = System.currentTimeMillis();

		CharSequence expandedText = getString(R.string.notification_status_text);
		CharSequence expandedTitle = "Dranobex";

		Intent intent = new Intent(this,MainController.class);
		intent.putExtra("RESTART",true);
		// FLAG_UPDATE_CURRENT replaces the extras of any matching pending intent. Recent platform
		// versions require a mutability flag, here FLAG_IMMUTABLE.
		PendingIntent launchIntent = PendingIntent.getActivity(this, 0,intent ,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// Creating a channel whose id already exists does not create a duplicate, so calling this
		// on each background run is harmless.
		nm.createNotificationChannel(new NotificationChannel("Dranobex", expandedTitle, NotificationManager.IMPORTANCE_LOW));
		Notification n = new Notification.Builder(this, "Dranobex").setSmallIcon(icon).setTicker(tickerText).setWhen(when)
				.setContentTitle(expandedTitle).setContentText(expandedText).setContentIntent(launchIntent).build();

		// Together these flags keep the notification from being cleared by the user. Only the
		// cancel in stopBackgroundService removes it.
		n.flags |= Notification.FLAG_NO_CLEAR;
		n.flags |= Notification.FLAG_ONGOING_EVENT;

		nm.notify(NOTIFICATION_ID, n);

		DranobexService.setBackground(true);
	}

	/**
	 * Runs when the map is left (request 2 cancelled, or NextScreen 98). It does nothing unless
	 * Defaults.ENABLE_BACKGROUND is set. The "SHOWDIALOG" and "BACKGROUND" preferences both
	 * default to true, so the first time the dialog asks the user. SHOWDIALOG false with
	 * BACKGROUND true keeps running behind the notification. Both false shuts everything down.
	 * Each of these paths finishes the activity.
	 */
	private void startBackgroundService()
	{

		Log.i(LOGNAME, "Ending Application");
		if (Defaults.ENABLE_BACKGROUND)
		{
			// Cleared first so that only a path that chooses to keep running sets it again.
			keepRunning = false;
			SharedPreferences pref = getSharedPreferences("DranobexSettings",
					Context.MODE_PRIVATE);

			boolean showDialog = pref.getBoolean("SHOWDIALOG", true);
			boolean enableBackground = pref.getBoolean("BACKGROUND", true);

			if (!showDialog && enableBackground)
			{
				Log.i(LOGNAME, "Service Running");
				keepRunning = true;

				displayRunningNotification();
				finish();
			}
			else if (!showDialog && !enableBackground)
			{
				stopBackgroundService();
				finish();
			}
			else if (showDialog)
			{
				BackgroundServiceDialog dialog = new BackgroundServiceDialog(
						this);
				dialog.setListener(new BackgroundServiceDialog.BackgroundServiceDialogListener() {
					
					// Declining stops the service and managers before finishing. Confirming sets
					// keepRunning first, so the onDestroy cleanup leaves them running.
					public void onCancel()
					{
						stopBackgroundService();
						finish();

					}

					
					public void onConfirm()
					{
						keepRunning = true;
						displayRunningNotification();
						finish();
					}
				});

				dialog.show();
			}

		}
		
	}

	private void stopBackgroundService()
	{

		// Teardown order: the service is stopped, its notification cancelled, then the trip, GPS
		// and application managers are stopped, then the enabled log uploads are sent.
		if (!keepRunning)
		{

			background = false;
			stopService(new Intent(this, DranobexService.class));
			Log.i(LOGNAME, "Stopping Service");
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nm = (NotificationManager) getSystemService(ns);
			nm.cancel(NOTIFICATION_ID);

			MyTripManager.getInstance().stop();
			GPSManager.getInstance().stop();
			ApplicationManager.getInstance().stop();
			
			if(Defaults.ENABLE_REMOTELOGUPLOAD)
			{
				com.dranobex.android.app.Log.sendToServer();
			}
			
			
			if(Defaults.ENABLE_HTTPLOGUPLOAD)
			{
				com.dranobex.android.app.Log.sendHttpLogToServer();
			}

		}
	}

	
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("animation", showAnimation);
		// The keys mirror the ones read in onCreate. sessionManager is always set by onCreate
		// before this can run.
		outState.putBoolean("loggedin", sessionManager.isLoggedIn());
		outState.putInt("lastpage", currentActivity);
		outState.putInt("refActivity", referenceActivity);
		outState.putString("refTripId", referenceTrip);
		outState.putBoolean("running", running);
	}

	private void initErrorListener()
	{

		try
		{
			// Because startupSequence repeats on each onStart, later registrations throw
			// ExistingServiceException, which is only logged.
			ApplicationManager.getInstance().publishService(
					1, new ErrorService());
		}
		catch (ExistingServiceException e)
		{
			Log.e(LOGNAME, "Error Listening service already registered");
		}

	}

	private void initSystemMessageListener()
	{

		try
		{
			ApplicationManager.getInstance().publishService(
					3,
					new SystemMessageService());
		}
		catch (ExistingServiceException e)
		{
			Log.e(LOGNAME, "System Message service already registered");
		}

	}

	private void init()
	{
		Log.i(LOGNAME, "Init Application");
		setContentView(R.layout.main);
		checkLogin = false;

		// The splash returns under request 3, which then calls checkUserLogin.
		if (showAnimation)
		{
			startSplashScreen();
		}
		else
		{
			// If the user has logging details show Spinner and reconnect
			checkUserLogin();
		}

	}

	private void checkUserLogin()
	{
		try
		{
			if (sessionManager != null)
			{
				// The listener is added before login() so that the result callback reaches this
				// activity.
				sessionManager.addListener(this);
			}
			checkLogin = true;
			// Tries to reconnect with stored details. InvalidUserException skips the spinner and
			// shows the chooser instead.
			sessionManager.login();

			progressDialog = ProgressDialog.show(this,
					getString(R.string.please_wait),
					getString(R.string.logging_in), true);
			progressDialog.setCancelable(true);
			// Cancelling the spinner returns to the chooser. A later login callback can still
			// arrive through the listener.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface arg0)
				{
					initialDialog();

				}
			});
			progressDialog.show();

		}
		catch (InvalidUserException e)
		{
			initialDialog();

		}
	}

	private void loginUser()
	{
		try
		{
			// Logs in with the user field, which the demo item fills in. The spinner is shown even
			// when this throws.
			sessionManager.login(user);

		}
		catch (InvalidUserException e)
		{

		}

		progressDialog = ProgressDialog.show(this,
				getString(R.string.please_wait),
				getString(R.string.logging_in), true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface arg0)
			{
				initialDialog();

			}
		});
		progressDialog.show();

	}

	private void logout()
	{
		// Both flags are cleared first: keepRunning lets stopBackgroundService tear everything
		// down, and running stops a recreated activity from jumping to the map.
		keepRunning = false;
		running = false;
		stopBackgroundService();
		sessionManager.logout();
		MyTripManager.getInstance().clear();

	}

	private void showImageButtonAdapter()
	{
		// Swaps in the chooser layout and closes any login spinner that is still open.
		setContentView(R.layout.login_dialog_adapter);

		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		sessionManager.addListener(this);

		ArrayList<ImageButtonDetail> items = new ArrayList<ImageButtonDetail>();

		items.add(new ImageButtonDetail(LOGIN, R.drawable.login2,
				getString(R.string.menu_login),
				getString(R.string.menu_login_detail)));

		items.add(new ImageButtonDetail(SIGNUP, R.drawable.pencil,
				getString(R.string.menu_signup),
				getString(R.string.menu_signup_detail)));

		items.add(new ImageButtonDetail(DEMO, R.drawable.greenarrow,
				getString(R.string.menu_demo),
				getString(R.string.menu_demo_detail)));

		adapter = new ImageButtonAdapter(this, items);
		view = (ListView) findViewById(R.id.listViewContainer);
		view.setAdapter(adapter);

		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id)
			{
				ImageButtonDetail detail = (ImageButtonDetail) adapterView
						.getItemAtPosition(position);

				// The action is chosen by the item id, not its list position. Demo fills user from
				// the Defaults demo credentials and logs in; success arrives through
				// onUserLoggedIn.
				switch (detail.getId())
				{
				case LOGIN:
					showLoginScreen(false);

					break;
				case SIGNUP:
					showSignupScreen();

					break;
				case DEMO:
					user = new User();
					user.setPassword(Defaults.DEMO_PASSWORD);
					user.setUserName(Defaults.DEMO_USERNAME);
					loginUser();
					break;

				}

			}

		});
	}

	private void initialDialog()
	{

		showImageButtonAdapter();
	}

	private void showUnrecoverableError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.unrecover_error_title);
		// Both the OK button and a cancel finish the activity, so the app cannot continue without
		// GPS.
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.ok_button,
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which)
					{

						finish();
					}
				});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog)
			{

				finish();
			}
		});
		builder.setMessage(R.string.unrecover__gps_error_text);

		AlertDialog error = builder.create();
		error.show();
	}

	private void startSplashScreen()
	{
		Intent i = new Intent(this, SplashController.class);
		startActivityForResult(i, 3);
		currentActivity = 3;

	}

	private void startMapView()
	{
		Log.i(LOGNAME, "Starting a new mapview");
		Intent i = new Intent(this, MainMapController.class);
		// Launches the map under request code 2, whose result handling covers exiting the map and
		// every menu choice made there.
		startActivityIfNeeded(i, 2);
		currentActivity = 2;

		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();

		}

		
	}

	private void startMapViewWithRoute()
	{
		Intent i = new Intent(this, MainMapController.class);
		// The "ShowSearch" extra asks the map to open its route search. Search results (request
		// 17) arrive here.
		i.putExtra("ShowSearch",true);
		startActivityForResult(i, 2);
		currentActivity = 2;

		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();

		}

		
	}

	private void showSignupScreen()
	{

		Intent i = new Intent(this, SignupController.class);
		startActivityForResult(i, 1);
		currentActivity = 1;

	}

	private void showLoginScreen(boolean force)
	{
		Intent i = new Intent(this, LoginController.class);

		if (force)
		{
			// "FORCE" is set only after a successful signup (request 1 result).
			i.putExtra("FORCE", true);
		}

		startActivityForResult(i, LOGIN);
		currentActivity = 0;

	}

	private void showSettings()
	{

		Intent i = new Intent(this, SettingsPreferenceController.class);
		startActivityForResult(i, 4);
		currentActivity = 4;

	}

	private void showNearbyTraps(double lat, double lon)
	{

		Intent i = new Intent(this, NearbyTrapsController.class);
		i.putExtra("lat", lat);
		i.putExtra("lon", lon);
		startActivityForResult(i, 5);
		currentActivity = 5;

	}

	private void showTrapDetail(int id)
	{
		Intent i = new Intent(this, TrapMapDetailController.class);
		i.putExtra("trap", id);
		startActivityForResult(i, 6);
		currentActivity = 6;

	}

	/**
	 * refId 15 opens the add-trip screen, otherwise the trip detail screen. Both report back under
	 * request 10.
	 */
	private void showTripDetail(int refId, String id)
	{
		Intent i;

		if (refId == 15)
		{
			i = new Intent(this, AddTripController.class);
		}
		else
		{
			i = new Intent(this, MyTripDetailController.class);
		}

		i.putExtra("trip", id);
		startActivityForResult(i, 10);

		currentActivity = 10;

	}

	/**
	 * As above, plus refId 16 opens the report point screen. The image URI string is passed as
	 * "picdata".
	 */
	private void showTripDetail(int refId, String id, String imageUrl)
	{

		Intent i;
		switch (refId)
		{
		case 15:
			i = new Intent(this, AddTripController.class);
			break;
		case 16:
			i = new Intent(this, ReportPointController.class);
			break;
		default:
			i = new Intent(this, MyTripDetailController.class);
			break;
		}

		i.putExtra("trip", id);
		i.putExtra("picdata", imageUrl);

		startActivityForResult(i, 10);

		currentActivity = 10;

	}

	private void showAddTripDetail()
	{

		Intent i = new Intent(this, AddTripController.class);
		startActivityForResult(i, 15);

		currentActivity = 15;

	}

	private void showMapDisplaySettings()
	{

		Intent i = new Intent(this, MapDisplaySettingsController.class);
		startActivityForResult(i, 7);
		currentActivity = 7;

	}

	private void showHelp()
	{

		Intent i = new Intent(this, HelpAndFeedbackPreferenceScreen.class);
		startActivityForResult(i, 8);
		currentActivity = 8;

	}

	private void showMyTrips()
	{
		Intent i = new Intent(this, MyTripsController.class);
		startActivityForResult(i, 9);
		currentActivity = 9;

	}

	private void showInterstitial()
	{

		Intent i = new Intent(this, GettingStartedController.class);
		startActivityForResult(i, 21);
		currentActivity = 21;

	}

	private void showTutorial()
	{
		Intent i = new Intent(this, TutorialController.class);
		startActivityForResult(i, 22);
		currentActivity = 22;
	}

	private void showCameraPage(String tripId, int refId)
	{
		// The caller's screen and trip are stored before launching, because the capture result
		// only reports success.
		currentActivity = 11;
		referenceActivity = refId;
		referenceTrip = tripId;

		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// With EXTRA_OUTPUT set, the camera writes the full image to the temp file instead of
		// returning it in the result intent.
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), TMP_FILEPATH)));
		startActivityForResult(i, 11);

	}

	private void showGalleryPage(int refId, String tripId)
	{
		startActivityForResult(
				new Intent(
						Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
				12);
		// These are stored for the request 12 result, which routes the chosen image back in the
		// same way as the camera result.
		referenceActivity = refId;
		referenceTrip = tripId;
		currentActivity = 12;
	}

	private void showPlaceTraps(Bundle data)
	{

		Intent i = new Intent(this, PlaceTrapController.class);
		i.putExtras(data);
		currentActivity = 14;
		startActivityForResult(i, 14);
	}

	private void showSearch(Bundle extras)
	{
		Intent i = new Intent(this, SearchController.class);
		i.putExtras(extras);
		currentActivity = 17;
		startActivityForResult(i, 17);

	}

	private void showError()
	{
		if (errorMessage == null)
		{
			Toast.makeText(this, getString(R.string.login_error),
					Toast.LENGTH_SHORT).show();

		}
		else
		{
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		}
		// Reset after display so a later error falls back to the generic text.
		errorMessage = null;
	}

	private void showAddTripPoint(String imageUrl)
	{

		Intent i = new Intent(this, ReportPointController.class);

		// A null imageUrl opens the screen without a picture.
		if (imageUrl != null)
		{
			i.putExtra("picdata", imageUrl);
		}

		startActivityForResult(i, 16);

		currentActivity = 16;

	}

	private void showAddTripPoint(String imageUrl, double lat, double lon)
	{

		Intent i = new Intent(this, ReportPointController.class);

		if (imageUrl != null)
		{
			i.putExtra("picdata", imageUrl);
		}
		i.putExtra("lat", lat);
		i.putExtra("lon", lon);

		startActivityForResult(i, 16);

		currentActivity = 16;

	}

	private void showEditTripPoint(String pointId)
	{

		Intent i = new Intent(this, ReportPointController.class);
		// "pointedit" carries the id of an existing point to edit instead of a new one.
		i.putExtra("pointedit", pointId);
		startActivityForResult(i, 16);

		currentActivity = 16;

	}

	private void showRoute()
	{
		Intent i = new Intent(this, RouteDisplayController.class);
		startActivityForResult(i, 18);
		currentActivity = 18;
	}

	private void showSoundTheme()
	{
		Intent i = new Intent(this, SoundThemeController.class);
		startActivityForResult(i, 19);
		currentActivity = 19;

	}

	private void showSoundThemePlayback(int themeId)
	{
		Intent i = new Intent(this, SoundThemePlaybackController.class);
		i.putExtra("themeid", themeId);
		startActivityForResult(i, 20);
		currentActivity = 20;
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		int nextScreen = -1;
		int previousScreen = -1;

		// Only results that are not cancelled and carry data give a destination, and NextScreen
		// defaults to 2. Otherwise nextScreen stays -1, which reaches the default branches below.
		// Example: the map returns RESULT_OK with NextScreen 9, so request 2 calls showMyTrips.
		if (resultCode != RESULT_CANCELED && (data != null))
		{
			nextScreen = data.getIntExtra("NextScreen", 2);
			Log.i(LOGNAME, "Destination:" + nextScreen);
			previousScreen = data.getIntExtra("PreviousScreen", -1);
		}

		// Any spinner still open is closed before the next screen is chosen.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		switch (requestCode)
		{
		case 0:
			Log.i(LOGNAME, "Returning from Login Screen");

			if (resultCode == RESULT_OK)
			{
				// A successful login goes to the getting-started screen (request 21), which leads
				// on to the map.
				showInterstitial();
			}
			else
			{
				initialDialog();
			}

			break;
		case 1:
			Log.i(LOGNAME, "Returning from Signup Screen");

			if (resultCode == RESULT_OK)
			{
				showLoginScreen(true);
			}
			else
			{
				initialDialog();
			}

			break;
		case 2:

			// Backing out of the map, a cancelled result, triggers the keep-running or shut-down
			// decision.
			if (resultCode == RESULT_CANCELED)
			{
				startBackgroundService();

			}
			else
			{
				Log.i(LOGNAME, "Returning from Main Map Screen");

				switch (nextScreen)
				{
				case 4:
					showSettings();
					break;
				case 5:
					// Fixed fallback coordinates are used when the map omits lat or lon.
					double cmLat = data.getDoubleExtra("lat",
							37.78010940551758);
					double cmLon = data.getDoubleExtra("lon",
							-122.39773559570312);
					showNearbyTraps(cmLat, cmLon);
					break;
				case 6:
					int id = data.getIntExtra("trap", -1);
					showTrapDetail(id);
					break;
				case 7:
					showMapDisplaySettings();
					break;
				case 8:
					showHelp();
					break;
				case 9:
					showMyTrips();
					break;
				case 10:
					String tripId = data.getStringExtra("trip");
					showTripDetail(2, tripId);
					break;
				// NextScreen 13 means log out and return to the chooser.
				case 13:
					logout();
					initialDialog();
					break;
				case 14:
					showPlaceTraps(data.getExtras());
					break;
				case 16:
					double lat = data.getDoubleExtra("lat", 37.78010940551758);
					double lon = data.getDoubleExtra("lon", -122.39773559570312);

					if (data.hasExtra("pointedit"))
					{

						String pointId = data.getExtras().getString(
								"pointedit");
						showEditTripPoint(pointId);
					}
					else
					{
						showAddTripPoint(null, lat, lon);
					}

					break;
				case 17:
					showSearch(data.getExtras());
					break;
				case 18:
					showRoute();
					break;
				case 19:
					showSoundTheme();
					break;
				// NextScreen 98 asks for the background decision. 99 clears keepRunning so
				// stopBackgroundService tears down fully, then finishes.
				case 98:

					startBackgroundService();
					
					break;
				case 99:
					keepRunning = false;
					stopBackgroundService();
					finish();
					break;
				// Any other value, including the default 2, reopens the map.
				default:
					startMapView();
					break;
				}
			}
			break;
		case 3:
			// Cleared so a recreated activity does not replay the splash, then the stored login is
			// tried.
			showAnimation = false;

			checkUserLogin();

			break;
		case 4:
			Log.i(LOGNAME, "Returning from Settings Screen");

			switch (nextScreen)
			{
			case 13:
				logout();
				initialDialog();
				break;
			default:
				startMapView();
				break;
			}

			break;
		case 5:

			Log.i(LOGNAME, "Returning from Nearby Traps Screens");

			if (data != null && data.getExtras() != null)
			{

				switch (nextScreen)
				{
				case 6:
					int id = data.getIntExtra("trap", -1);
					showTrapDetail(id);
					break;
				default:
					startMapView();
					break;
				}
			}
			else
			{
				startMapView();
			}

			break;
		case 6:
			Log.i(LOGNAME, "Returning from Trap Detail Screen");

			startMapView();
			break;
		case 7:
			Log.i(LOGNAME, "Returning from Map Settings Screen");
			startMapView();
			break;
		case 8:
			Log.i(LOGNAME, "Returning from Help Screen");

			startMapView();
			break;
		// A cancelled result returns to the map. Otherwise NextScreen 10 opens the trip with refId
		// 10, and 15 opens the add-trip screen.
		case 9:
			Log.i(LOGNAME, "Returning from My Trips Screen");

			if (resultCode == RESULT_CANCELED)
			{
				startMapView();
			}
			else
			{
				switch (nextScreen)
				{
				case 10:
					String tripid = data.getStringExtra("trip");
					showTripDetail(10, tripid);
					break;
				case 15:
					showAddTripDetail();
					break;
				default:
					startMapView();
					break;

				}
			}

			break;
		case 10:
			if (data != null && data.getExtras() != null)
			{
				Log.i(LOGNAME, "Returning from My Trips Screen");
				String tripid = data.getStringExtra("trip");

				switch (nextScreen)
				{

				case 11:
					// "referingscreen" tells the camera result which screen (10, 15 or 16) to hand
					// the picture back to.
					int refid = data.getIntExtra("referingscreen", -1);
					showCameraPage(tripid, refid);
					break;

				default:
					startMapView();
					break;
				}
			}
			else
			{
				startMapView();
			}

			break;
		case 11:
			Log.i(LOGNAME, "Returning from Camera Chooser Screen");

			Uri selectedImage = null;

			// On success the temp file is inserted into the media store, its URI is kept and the
			// file is deleted. A missing file leaves the image null, so the screen reopens without
			// a picture.
			if (resultCode == RESULT_OK)
			{
				File f = new File(Environment.getExternalStorageDirectory(),
						TMP_FILEPATH);
				try
				{
					selectedImage = Uri.parse(MediaStore.Images.Media
							.insertImage(getContentResolver(),
									f.getAbsolutePath(), null, null));

					f.delete();
				}
				catch (FileNotFoundException e)
				{
					Log.e(LOGNAME,
							"Unable to find tmp file:" + e.getMessage());
				}

			}

			String tripId = referenceTrip;
			// Example: showCameraPage("t1", 15) followed by RESULT_OK calls showTripDetail(15,
			// "t1", uri), which opens the add-trip screen with "picdata". Any other
			// referenceActivity launches nothing.
			switch (referenceActivity)
			{
			case 10:
				if (selectedImage != null)
				{
					showTripDetail(10, tripId, selectedImage.toString());
				}
				else
				{
					showTripDetail(10, tripId);
				}
				break;
			case 15:
				if (selectedImage != null)
				{
					showTripDetail(15, tripId, selectedImage.toString());
				}
				else
				{
					showTripDetail(15, tripId);
				}
				break;
			case 16:
				if (selectedImage != null)
				{
					showAddTripPoint(selectedImage.toString());
				}
				else
				{
					showAddTripPoint(null);
				}
				break;
			default:
				break;
			}
			break;
		case 12:

			Log.i(LOGNAME, "Returning from Gallery Chooser Screen");

			if (data == null)
			{
				// With no result data, such as after a cancel, this goes to the map rather than
				// back to the referring screen.
				startMapView();
			}
			else
			{
				// selectedImage and tripId are the locals declared in case 11. They share the
				// switch block's scope, so here they are only assigned.
				selectedImage = null;

				if (resultCode == RESULT_OK)
				{
					selectedImage = data.getData();
				}

				tripId = referenceTrip;

				switch (referenceActivity)
				{
				case 10:
					if (selectedImage != null)
					{
						showTripDetail(10, tripId, selectedImage.toString());
					}
					else
					{
						showTripDetail(10, tripId);
					}
					break;
				case 15:
					if (selectedImage != null)
					{
						showTripDetail(15, tripId, selectedImage.toString());
					}
					else
					{
						showTripDetail(15, tripId);
					}
					break;
				case 16:
					if (selectedImage != null)
					{
						showAddTripPoint(selectedImage.toString());
					}
					else
					{
						showAddTripPoint(null);
					}
					break;
				default:
					break;
				}
			}

			break;
		case 14:
			startMapView();
			break;
		case 15:

			Log.i(LOGNAME, "Returning from MyTrips Add");
			// With no extras this returns to the trip list. NextScreen 9 also goes there, 11 opens
			// the camera, and other values launch nothing.
			if (data != null && data.getExtras() != null)
			{
				String tripid = data.getStringExtra("trip");

				switch (nextScreen)
				{
				case 9:
					showMyTrips();
					break;
				case 11:
					int refid = data.getIntExtra("referingscreen", -1);
					showCameraPage(tripid, refid);
					break;
				default:
					break;
				}
			}
			else
			{
				showMyTrips();
			}

			break;
		case 16:
			Log.i(LOGNAME, "Returning from MyTrips Point Add");
			if (data != null && data.getExtras() != null)
			{
				String tripid = data.getStringExtra("trip");

				// The report point screen can ask for a picture from either the camera (11) or the
				// gallery (12). The result is routed back here through referenceActivity 16.
				switch (nextScreen)
				{

				case 11:
					int refid = data.getIntExtra("referingscreen", -1);
					showCameraPage(tripid, refid);
					break;
				case 12:
					refid = data.getIntExtra("referingscreen", -1);
					showGalleryPage(refid, tripid);
					break;
				default:
					break;
				}
			}
			else
			{
				startMapView();
			}

			break;

		case 17:
			Log.i(LOGNAME, "Returning from Search Result");
			// The "ShowSearch" extra reopens the map with its route search.
			if(data!=null && data.hasExtra("ShowSearch"))
			{
				Log.i(LOGNAME, "Launching Map View with Route Dialog");
				startMapViewWithRoute();
			}
			else
			{
				startMapView();
			}
			break;

		case 18:
			startMapView();
			break;
		case 19:
			Log.i(LOGNAME, "Returning from Sound Theme");
			switch (nextScreen)
			{
			// NextScreen 20 opens playback for the returned "themeid". Coming back from playback
			// (request 20) reopens the theme list.
			case 20:
				int themeId = data.getIntExtra("themeid", -1);
				showSoundThemePlayback(themeId);

				break;
			default:
				startMapView();
				break;

			}

			break;
		case 20:
			Log.i(LOGNAME, "Returning from Sound Theme Playback");
			showSoundTheme();
			break;
		case 21:
			Log.i(LOGNAME, "Returning from Getting Started Screen");
			switch (nextScreen)
			{
			case 13:
				startMapView();
			default:
				break;

			}

			// Whatever the getting-started screen returns, the map is opened.
			startMapView();
			break;

		case 22:

			startMapView();
			break;
		default:
			break;

		}

	}

	private boolean requiresAuth(int requestingActivity)
	{
		switch (requestingActivity)
		{
		case LOGIN:
		case SIGNUP:
		case 3:
		case 8:
		case -1:
			return false;
		default:
			return true;
		}

	}

	
	/**
	 * Marks the session as running, so a recreated activity reopens the map. It continues to the
	 * getting-started screen, not straight to the map.
	 */
	public void onUserLoggedIn(User user, boolean isDemo)
	{
		this.user = user;
		running = true;

		showInterstitial();

	}

	
	public void onLoginError(ErrorResponse response)
	{
		// The generic login error text gets a ":1" suffix. The toast is shown only for the
		// automatic reconnect, and the chooser is queued on every login error.
		this.errorMessage = this.getString(R.string.login_error) + ":1";
		Log.e(LOGNAME, "Comms Error:" + response.getError().getDetails());
		if (checkLogin)
		{
			mHandler.post(mShowError);
			checkLogin = false;
		}

		mHandler.post(mInitialDialog);

		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

	}

	
	public void onUserMessage(int messageType, String details)
	{

	}

	
	public void onRequireConfirmation()
	{
		// Returns to the chooser via mHandler and closes any open spinner.
		mHandler.post(mInitialDialog);

		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	
	public void onDataLoadComplete()
	{

		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		// Both load completion and load failure go to the map, so a failed load does not block
		// entry.
		startMapView();
	}

	
	public void onDataLoadError()
	{

		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		startMapView();
	}

}
