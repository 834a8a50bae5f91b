/*
 * Holds the string constants a client uses to talk to a remote HTTP API: endpoint URLs built from
 * one base host, the identifiers the app reports about itself, and the element names used to build
 * requests and read responses. Only the host and the two API prefixes are private, so callers
 * reach endpoints through the finished URL constants. Every constant except PHP_APP_APPID is a
 * compile-time constant. PHP_APP_APPID is computed when the class is first initialized, and that
 * step reads Defaults and BuildFeatures.
 */
package com.dranobex.android;

/**
 * Every member is static, so callers read the constants through the class name and an instance
 * would hold nothing.
 */
public class PHPDefaults {

	//Server URLs
	private static final String PHP_BASE_URL = "service.example";
	private static final String PHP_APIURL = "https://www." + PHP_BASE_URL + "/api/";
	/**
	 * Builds exactly the same string as PHP_APIURL. In this class only the signup endpoint uses
	 * it, so editing it moves signup alone and leaves the other endpoints unchanged.
	 */
	private static final String PHP_SECURE_APIURL = "https://www." + PHP_BASE_URL + "/api/";
	public static final String API_TEMPORARY_STATS_URL = "http://" + PHP_BASE_URL + "/rest/web.php?service=userstats";
	/**
	 * Points at a separate host and does not use PHP_BASE_URL at all.
	 */
	public static final String REPORT_NPS = "https://feedback.example/api.php";
	
	/**
	 * These endpoint strings are compile-time constants, so Java copies their values into each
	 * class that uses them. After editing a value here, those classes must also be recompiled or
	 * they keep the old text. The same holds for every XML_ name and PHP_APP_CAPABILITIES, but not
	 * for PHP_APP_APPID.
	 */
	public static final String PHP_API_CHECK_LOGIN = PHP_APIURL + "checkLogin.php";
	public static final String PHP_API_SIGNUP = PHP_SECURE_APIURL + "signup.php";
	public static final String PHP_API_IAMHERE = PHP_APIURL + "locationdata.php";
	public static final String PHP_API_IGNORE_TRAP = PHP_APIURL + "trapblacklist.php";
	public static final String PHP_API_NEW_TRAP_WITH_ID = PHP_APIURL + "trapservid.php";
	public static final String PHP_API_REMOVE_TRAP = PHP_APIURL + "deltrap.php";
	public static final String PHP_API_REPORT_NEW_SPEED_LIMIT = PHP_APIURL + "speedlimit.php";
	public static final String PHP_API_LAUNCHMESSAGE = PHP_APIURL + "launchmessage.php";
	public static final String PHP_API_TRAP_VOTE = PHP_APIURL + "vote.php";
	public static final String PHP_API_TYPES = PHP_APIURL + "types.php";
	public static final String PHP_API_PATROLPATH = PHP_APIURL + "patrol.php";
	/**
	 * Unlike the other PHP_API_ entries, this one uses http and sits at the host root instead of
	 * under the /api/ path.
	 */
	public static final String PHP_API_FORGOT_PASSWORD = "http://www." + PHP_BASE_URL + "/forgot-password.php";
	public static final String PHP_API_TRAPS_IN_RANGE = PHP_APIURL + "alrtserv2.php";
	public static final String PHP_API_RESEND = PHP_APIURL + "resend.php";
	public static final String PHP_API_ATTRIBUTES = PHP_APIURL + "appattributes.php";
	public static final String PHP_API_SOUNDTHEME = PHP_APIURL + "themes2.php";
	

	/**
	 * Declared as a String rather than a number, so callers use it as text without converting it.
	 */
	public static final String PHP_APP_CAPABILITIES = "3";
	/**
	 * Not a compile-time constant, because it calls Defaults.getLanguage(). It is evaluated once,
	 * when the class initializes, so a later language change does not show up while the process
	 * lives. For example, language de and version name 2.1 give TPST-AND-de-2.1. If either
	 * referenced class fails during its own initialization, PHPDefaults fails to initialize as
	 * well.
	 */
	public static final String PHP_APP_APPID = "TPST-AND-" + Defaults.getLanguage() +
												"-" + BuildFeatures.VERSIONNAME;
	
	/**
	 * Element names start here. Several constants share a value even though their names differ,
	 * such as XML_AUTH_UNAME and XML_PARAMS_UNAME, which are both uname. Editing one of them
	 * leaves the other unchanged.
	 */
	public static final String XML_DRANOBEX = "dranobex";
	public static final String XML_AUTH = "auth";
	public static final String XML_META = "meta";
	public static final String XML_META_OS = "os";
	public static final String XML_AUTH_APPID = "appid";
	public static final String XML_AUTH_DEVICEID = "deviceid";
	public static final String XML_AUTH_DEVICETYPE = "devicetype";
	public static final String XML_AUTH_CAP = "capabilities";
	public static final String XML_AUTH_UNAME = "uname";
	public static final String XML_AUTH_HASH = "hash";
	public static final String XML_AUTH_KEY = "key";
	public static final String XML_AUTH_CODE = "code";
	public static final String XML_PARAMS = "params";
	public static final String XML_PARAMS_CMD = "cmd";
	public static final String XML_PARAMS_OBJ = "obj";
	public static final String XML_PARAMS_UNAME = "uname";
	public static final String XML_PARAMS_PWD = "pwd";
	public static final String XML_PARAMS_EMAIL = "email";
	public static final String XML_PARAMS_AGREE = "agree";
	public static final String XML_PARAMS_SMS = "smsaddr";
	public static final String XML_PARAMS_CPWD = "cpwd";
	public static final String XML_PARAMS_STAY_IN_TOUCH = "stayintouch";
	public static final String XML_PARAMS_POINT = "point";
	public static final String XML_PARAMS_POINTS = "points";
	public static final String XML_PARAMS_LAT = "lat";
	/**
	 * The value is lng, not lon, which matches XML_RSP_POINT_LON and XML_RSP_TRAP_LON. The key
	 * sent is always the value, whatever the constant's name says.
	 */
	public static final String XML_PARAMS_LON = "lng";
	public static final String XML_PARAMS_TRAP_ID = "trapid";
	public static final String XML_PARAMS_RADIUS = "radius";
	public static final String XML_PARAMS_HEADING = "head";
	public static final String XML_PARAMS_VOTE = "vote";
	public static final String XML_PARAMS_SPEED = "spd";
	public static final String XML_PARAMS_SPEEDLIMIT = "speed_limit";
	public static final String XML_PARAMS_ALTITUDE = "alt";
	public static final String XML_PARAMS_CARRIER = "carrier";
	public static final String XML_PARAMS_TIME = "time";
	public static final String XML_PARAMS_GPS_ACCURACY_VERTICAL = "vacc";
	public static final String XML_PARAMS_GPS_ACCURACY_HORIZONTAL = "hacc";
	public static final String XML_PARAMS_ADDR = "addr";
	public static final String XML_PARAMS_ROUTELINKID = "linkid";
	public static final String XML_PARAMS_SATELLITE_COUNT = "slites";
	public static final String XML_PARAMS_IF_CHANGED_AFTER = "if_changed_after";
	public static final String XML_PARAMS_NPS_SCORE = "score";
	/**
	 * Same text as XML_PARAMS_EMAIL but a separate constant, so the feedback key can change
	 * without touching the other.
	 */
	public static final String XML_PARAMS_NPS_EMAIL = "email";
	public static final String XML_PARAMS_NPS_DEVICE = "device";
	public static final String XML_PARAMS_NPS_FEEDBACK = "feedback";
	public static final String XML_PARAMS_NPS_VERSION = "version";
	public static final String XML_PARAMS_NPS_PROJID = "projectId";
	public static final String XML_PARAMS_NPS_SOURCEID = "sourceId";
	public static final String XML_PARAMS_NPS_RELEASE_VERSION = "releaseVersion";
	public static final String XML_PARAMS_HAS_KEY = "has_key";
	/**
	 * Same value as XML_RSP_STATISTICS_DATA_SECTION, so both names refer to an element called
	 * data.
	 */
	public static final String XML_RSP_DATA = "data";
	public static final String XML_RSP_MESSAGE = "message";
	public static final String XML_RSP_STATUS = "status";
	public static final String XML_RSP_ERROR = "error";
	public static final String XML_RSP_MSG = "msg";
	public static final String XML_RSP_PATH = "path";
	public static final String XML_RSP_POINT = "point";
	public static final String XML_RSP_POINT_LAT = "lat";
	public static final String XML_RSP_POINT_LON = "lng";
	public static final String XML_RSP_POINT_COLOR = "color";
	public static final String XML_RSP_MARKER = "marker";
	public static final String XML_RSP_ID = "id";
	/**
	 * Equal to XML_RSP_ID. XML_RSP_CATEGORY_ID, XML_RSP_TRAP_TYPE_TYPE_ID and XML_RSP_THEME_ID are
	 * also id, so the key alone does not show which block a field belongs to.
	 */
	public static final String XML_RSP_TRAP_ID = "id";
	public static final String XML_RSP_TRAP_LAT = "lat";
	public static final String XML_RSP_TRAP_LON = "lng";
	public static final String XML_RSP_TRAP_TYPE = "type";
	public static final String XML_RSP_TRAP_ADDRESS = "address";
	public static final String XML_RSP_TRAP_NUM = "num";
	public static final String XML_RSP_TRAP_LUNAME = "luname";
	public static final String XML_RSP_TRAP_OUNAME = "ouname";
	public static final String XML_RSP_TRAP_LVOTE = "lvote";
	public static final String XML_RSP_TRAP_LVOTE_SEC = "lvote_sec";
	public static final String XML_RSP_TRAP_BADGEKEY = "badgeKey";
	public static final String XML_RSP_TRAP_LEVEL = "level";

	// Categories
	public static final String XML_RSP_CATEGORY = "category";	
	/**
	 * The category block reuses the generic keys id and name, which also appear among the trap
	 * type and theme fields.
	 */
	public static final String XML_RSP_CATEGORY_ID = "id";
	public static final String XML_RSP_CATEGORY_NAME = "name";
	public static final String XML_RSP_CATEGORY_SEQUENCE = "sequence";
	
	
	
	// Trap Types
	public static final String XML_RSP_TRAP_TYPE_ID = "typeid";
	public static final String XML_RSP_TRAP_TYPE_NAME = "name";
	/**
	 * The names and values cross over here: XML_RSP_TRAP_TYPE_ID holds typeid, while
	 * XML_RSP_TRAP_TYPE_TYPE_ID holds id. Choose the constant by its value when mapping a field.
	 */
	public static final String XML_RSP_TRAP_TYPE_TYPE_ID = "id";
	public static final String XML_RSP_TRAP_TYPE_BIT = "bit";
	public static final String XML_RSP_TRAP_TYPE_BASE = "base";
	public static final String XML_RSP_TRAP_TYPE_ALT1 = "alt1";
	public static final String XML_RSP_TRAP_TYPE_ALT2 = "alt2";
	public static final String XML_RSP_TRAP_TYPE_ANNOUNCES = "announces";
	public static final String XML_RSP_TRAP_TYPE_REPORTABLE = "reportable";
	public static final String XML_RSP_TRAP_TYPE_NOTIFIABLE = "notifiable";
	public static final String XML_RSP_TRAP_TYPE_VOTABLE = "votable";
	public static final String XML_RSP_TRAP_TYPE_LIFETIME = "lifetime";
	public static final String XML_RSP_TRAP_TYPE_CATEGORY = "category";
	public static final String XML_RSP_TRAP_TYPE_LEVEL = "level";
	public static final String XML_RSP_TRAP_TYPE_LEVEL_NAME = "level_name";
	public static final String XML_RSP_TRAP_TYPE_ICONS = "icons";
	public static final String XML_RSP_TRAP_TYPE_ICON = "icon";
	public static final String XML_RSP_TRAP_TYPE_DESCRIPTION = "description";
	public static final String XML_RSP_TRAP_TYPE_AUDIOID = "audioid";
	public static final String XML_RSP_TRAP_TYPE_ALERTABLE = "alertable";
	
	//Launch Message	
	public static final String XML_RSP_LAUNCH_MESSAGE_DISPLAY = "display";
	/**
	 * Only TITLE, BUTTON and DISPLAY have keys unique to this group. LAUNCH_MESSAGE_MESSAGE equals
	 * XML_RSP_MESSAGE, and LAUNCH_MESSAGE_URL is the plain key url.
	 */
	public static final String XML_RSP_LAUNCH_MESSAGE_TITLE = "title";
	public static final String XML_RSP_LAUNCH_MESSAGE_MESSAGE = "message";
	public static final String XML_RSP_LAUNCH_MESSAGE_BUTTON = "button";
	public static final String XML_RSP_LAUNCH_MESSAGE_URL = "url";
	
	// Themes
	public static final String XML_RSP_THEME_ADDED = "added";
	/**
	 * Most theme keys are unique. However, id, name, path, link, version and description repeat
	 * values that other groups in this class also use.
	 */
	public static final String XML_RSP_THEME_REMOVED = "removed";
	public static final String XML_RSP_THEME_ID = "id";
	public static final String XML_RSP_THEME_NAME = "name";
	public static final String XML_RSP_THEME_LID = "lid";
	public static final String XML_RSP_THEME_AIFF = "aiff";
	public static final String XML_RSP_THEME_MP3 = "mp3";
	public static final String XML_RSP_THEME_PATH = "path";
	public static final String XML_RSP_THEME_AUTHOR = "author";
	public static final String XML_RSP_THEME_LINK = "link";
	public static final String XML_RSP_THEME_VERSION = "version";
	public static final String XML_RSP_THEME_DESC = "description";
	public static final String XML_RSP_THEME_FORMATS = "formats";
	
	// Traps Data Section
	public static final String XML_RSP_STATISTICS_TRAP_RED_LIGHT_CAMERA = "Red_Light_Camera";
	/**
	 * Capitalization is not uniform across these values: Children_at_Play keeps a lower-case at,
	 * and MSC is all capitals. A value therefore cannot be derived from its constant's name by a
	 * case rule.
	 */
	public static final String XML_RSP_STATISTICS_TRAP_FIXED_SPEED_CAMERA = "Fixed_Speed_Camera";
	public static final String XML_RSP_STATISTICS_TRAP_COMBO_CAMERA = "Combo_Camera";
	public static final String XML_RSP_STATISTICS_TRAP_LIVE_POLICE = "Live_Police";
	public static final String XML_RSP_STATISTICS_TRAP_MOBILE_SPEED_CAMERA = "Mobile_Speed_Camera";
	public static final String XML_RSP_STATISTICS_TRAP_MSC_OFTEN_SEEN_HERE = "MSC_Often_Seen_Here";
	public static final String XML_RSP_STATISTICS_TRAP_SCHOOL_ZONE = "School_Zone";
	public static final String XML_RSP_STATISTICS_TRAP_CHILDREN_AT_PLAY = "Children_at_Play";
	public static final String XML_RSP_STATISTICS_TRAP_TOLL_BOOTH = "Toll_Booth";
	public static final String XML_RSP_STATISTICS_TRAP_EV_CHARGING_STATION = "EV_Charging_Station";
	public static final String XML_RSP_STATISTICS_TRAP_ACCIDENT = "Accident";
	public static final String XML_RSP_STATISTICS_TRAP_TRAFFIC_JAM = "Traffic_Jam";
	public static final String XML_RSP_STATISTICS_TRAP_ROAD_HAZARD = "Road_Hazard";
	public static final String XML_RSP_STATISTICS_TRAP_ROAD_CLOSED_AHEAD = "Road_Closed_Ahead";
	public static final String XML_RSP_STATISTICS_TRAP_ICE_ON_ROAD = "Ice_On_Road";
	public static final String XML_RSP_STATISTICS_TRAP_CONSTRUCTION_ZONE = "Construction_Zone";
	public static final String XML_RSP_STATISTICS_TRAP_ROAD_KILL = "Road_Kill";
	public static final String XML_RSP_STATISTICS_TRAP_DANGEROUS_INTERSECTION = "Dangerous_Intersection";
	public static final String XML_RSP_STATISTICS_TRAP_DANGEROUS_CURVE = "Dangerous_Curve";
	public static final String XML_RSP_STATISTICS_TRAP_KNOWN_ENFORCEMENT_POINT = "Known_Enforcement_Point";
	public static final String XML_RSP_STATISTICS_TRAP_NARROW_BRIDGE_AHEAD = "Narrow_Bridge_Ahead";
	public static final String XML_RSP_STATISTICS_TRAP_FLOODED_ROAD = "Flooded_Road";
	public static final String XML_RSP_STATISTICS_TRAP_BRUSH_FIRE = "Brush_Fire";

	// Statistics Data Section
	public static final String XML_RSP_STATISTICS_DATA_SECTION = "data";
	/**
	 * my_trap_votes and votes_on_my_traps are two distinct sections, despite the similar wording.
	 * The other section keys in this group are data, count, breakdown and reported.
	 */
	public static final String XML_RSP_STATISTICS_MY_VOTES_SECTION = "my_trap_votes";
	/**
	 * A single upper-case letter, held as a String like every other constant here.
	 */
	public static final String XML_RSP_STATISTICS_MY_VOTES_YES = "Y";
	public static final String XML_RSP_STATISTICS_COUNT = "count";
	public static final String XML_RSP_STATISTICS_VOTES_ON_MY_TRAPS_SECTION = "votes_on_my_traps";
	public static final String XML_RSP_STATISTICS_BREAKDOWN = "breakdown";
	public static final String XML_RSP_STATISTICS_TRAPS_SECTION = "reported";
	
	// Attributes
	public static final String XML_RSP_ATTRIB_SPEC = "spec";
	/**
	 * Several attribute keys match keys from other groups: color equals XML_RSP_POINT_COLOR, path
	 * equals XML_RSP_PATH and XML_RSP_THEME_PATH, and key equals XML_AUTH_KEY.
	 */
	public static final String XML_RSP_ATTRIB_RGBA = "rgba";
	public static final String XML_RSP_ATTRIB_IMAGE = "image";
	public static final String XML_RSP_ATTRIB_PATH = "path";
	public static final String XML_RSP_ATTRIB_LINK = "link";
	public static final String XML_RSP_ATTRIB_KEY = "key";
	public static final String XML_RSP_ATTRIB_TEXT = "text";
	public static final String XML_RSP_ATTRIB_COLOR = "color";
	public static final String XML_RSP_ATTRIB_HEIGHT = "height";
	public static final String XML_RSP_ATTRIB_WIDTH = "width";
	/**
	 * pinx and piny are separate keys, each with its own constant.
	 */
	public static final String XML_RSP_ATTRIB_PINX = "pinx";
	public static final String XML_RSP_ATTRIB_PINY = "piny";
	public static final String XML_RSP_ATTRIB_SPEED = "speed";
	public static final String XML_RSP_ATTRIB_STRING = "string";
	/**
	 * Same value as XML_PARAMS_ROUTELINKID, so the request and response sides both use the key
	 * linkid.
	 */
	public static final String XML_RSP_ATTRIB_LINKID = "linkid";

	//Status
	public static final String XML_RSP_SHOWMESSAGE = "showmessage";
}
