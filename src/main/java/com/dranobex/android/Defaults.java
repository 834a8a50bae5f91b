package com.dranobex.android;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Static settings of the application and a few helpers built on them.
 */
public class Defaults
{
	/** Screen density, set by MainController when the application starts. */
	public static float DisplayDensity = 1.0f;

	/** Cleared by MainController when no SD card is mounted. */
	public static boolean ENABLE_CAMERA = true;

	/** Device id and type, read from the TelephonyManager by MainController. */
	public static String APP_DEVICEID = "";
	public static String APP_DEVICETYPE = "";

	public static final String VERSION = BuildFeatures.VERSIONNAME;

	/** The user the demo row of the chooser logs in with. */
	public static final String DEMO_USERNAME = "demo";
	public static final String DEMO_PASSWORD = "demo123";

	public static final boolean ENABLE_REMOTEDEBUGGING = false;
	public static final boolean ENABLE_ANALYTICS = false;
	public static final boolean ENABLE_BACKGROUND = true;
	public static final boolean ENABLE_REMOTELOGUPLOAD = false;
	public static final boolean ENABLE_HTTPLOGUPLOAD = false;
	public static final boolean ENABLE_OVERRIDE_SETTINGS_FROM_SERVER = false;
	public static final boolean ENABLE_SPEEDOMETER = false;
	public static final boolean ENABLE_THEMES = true;
	public static final boolean ENABLE_MYTRIPS = true;
	public static final boolean ENABLE_PATROLPATH = true;
	public static final boolean ENABLE_SEARCH = true;
	public static final boolean ENABLE_OVERLAY = true;

	/**
	 * Alert distances. For a stored ALERTDISTANCE n (0 to 3), the settings screen shows and the
	 * alert service uses entry n + 1; the map's radar reads entry n.
	 */
	public static final double[] ALERT_INTERVAL_METRIC = { 0.2, 0.4, 0.8, 1.2, 1.6 };
	public static final double[] ALERT_INTERVAL_IMPERIAL = { 0.1, 0.25, 0.5, 0.75, 1.0 };

	/** Minimum speeds for red light camera alerts, in kph and mph. */
	public static final int[] RED_LIGHT_MIN_SPEED_METRIC = { 20, 40, 60 };
	public static final int[] RED_LIGHT_MIN_SPEED_IMPERIAL = { 15, 25, 40 };

	/** Display names of the trap types 0..6. */
	public static final String[] OBJECT_NAMES = { "Live Police", "Red Light Camera", "Speed Camera",
			"Hiding Police", "Combo Camera", "Mobile Speed Camera", "Checkpoint" };

	/** Trip status codes of the Off, Visible and Record buttons. */
	public static final String[] BUTTON_STATUS_TEXT = { "I", "V", "A" };
	/** Trip privacy codes of the Anyone, Only me and With URL buttons. */
	public static final String[] BUTTON_PRIVACY_TEXT = { "A", "I", "V" };

	public static enum TRIP_UPDATES { NAME, SUMMARY, STATUS, VISIBILITY, IMAGE }

	public static final int MYTRIPS_NUMBER_OF_BULK_POSITIONS_TO_SEND = 10;

	/** Format of the dates the server sends. */
	public static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/** Server filter values, by their position in R.array.setup_alert_include_types. */
	private static final String[] TRAP_FILTERS = { "all", "confirmed", "none" };

	/** System property that sends every request to another server base, keeping path and query. */
	public static final String SERVER_PROPERTY = "dranobex.server";

	/**
	 * Minimum number of seconds between two logged trip positions at the given speed.
	 */
	public static int getSpeedAdjustedTimeInterval(double kph)
	{
		if (kph > 80)
			return 5;
		if (kph > 30)
			return 10;
		return 20;
	}

	/**
	 * Maps the number of confirmations of a trap to its confidence: 0 doubtful, 1 reported, 2
	 * confirmed.
	 */
	public static int getConfidence(int num)
	{
		if (num < 1)
			return 0;
		return num < 3 ? 1 : 2;
	}

	/** Position in R.array.setup_alert_include_types of a server filter value, -1 if unknown. */
	public static int getTrapFilterForMPref(String value)
	{
		for (int i = 0; i < TRAP_FILTERS.length; i++)
		{
			if (TRAP_FILTERS[i].equalsIgnoreCase(value))
				return i;
		}
		return -1;
	}

	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The URL a request goes to: with the server property set, its base replaces scheme, host and
	 * port of the given URL.
	 */
	public static String serverUrl(String url)
	{
		String base = System.getProperty(SERVER_PROPERTY);
		if (base == null || base.length() == 0 || url == null)
			return url;
		int start = url.indexOf("://");
		int path = start < 0 ? -1 : url.indexOf('/', start + 3);
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return path < 0 ? base + "/" : base + url.substring(path);
	}
}
