/*
 * Builds each request body as one XML string, by plain string concatenation. Every public builder
 * ends in message, which wraps three blocks in a root element: auth (app, device and capability
 * fields, then user name and hash when a user is given, then an optional code), meta (the Android
 * SDK level) and params. Builders that take no User go through session, which looks up
 * SessionManager's user at the moment of the call. Params are built only from element, which
 * escapes the text and drops null values, so optional fields are simply left out.
 */
package com.dranobex.android.util;

import android.os.Build;

import com.dranobex.android.Defaults;
import com.dranobex.android.PHPDefaults;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.model.MyTrip;
import com.dranobex.android.model.MyTripPoint;
import com.dranobex.android.model.Trap;
import com.dranobex.android.model.User;

import java.util.ArrayList;
import java.util.Set;

/**
 * Builds the XML bodies of the requests: the auth block, the device's meta data and the params of
 * each request. Builders without a User send the session's user.
 */
public class XmlWriter
{
	public static String loginMessage(User user)
	{
		// The code is null and the params are empty, so the body is only auth and meta with an
		// empty params element.
		return authOnly(user);
	}

	public static String loginMessageWithCode(String code, User user)
	{
		// Unlike authOnly, a non-null code adds a code element as the last child of the auth
		// block.
		return message(user, code, "");
	}

	public static String registerMessage(String email, String userName, String password, boolean agree, String phoneNumber, String carrier)
	{
		// With a null user the auth block has no user name or hash. agree is sent as "1" or "0". A
		// null phone number or carrier leaves its element out.
		return message(null, null, element(PHPDefaults.XML_PARAMS_EMAIL, email) + element(PHPDefaults.XML_PARAMS_UNAME, userName)
				+ element(PHPDefaults.XML_PARAMS_PWD, password) + element(PHPDefaults.XML_PARAMS_AGREE, agree ? "1" : "0")
				+ element(PHPDefaults.XML_PARAMS_SMS, phoneNumber) + element(PHPDefaults.XML_PARAMS_CARRIER, carrier));
	}

	public static String authOnly(User user)
	{
		return message(user, null, "");
	}

	public static String requestAllTrapsInArea(double lat, double lon, double radius)
	{
		// radius arrives as a boxed Double, so String.valueOf writes it with a decimal point, e.g.
		// 0.1 as "0.1" and 5 as "5.0".
		return session(area(lat, lon, radius));
	}

	public static String reportTrapMessage(Trap trap)
	{
		return session(element(PHPDefaults.XML_RSP_TRAP_TYPE_ID, trap.getType()) + element(PHPDefaults.XML_PARAMS_LAT, trap.getLat())
				+ element(PHPDefaults.XML_PARAMS_LON, trap.getLng()));
	}

	public static String rateTrapMessage(Trap trap, String vote)
	{
		// vote is escaped like any other value before it goes into the element.
		return session(element(PHPDefaults.XML_PARAMS_TRAP_ID, trap.getId()) + element(PHPDefaults.XML_PARAMS_VOTE, vote));
	}

	public static String removeTrapMessage(Trap trap)
	{
		return session(element(PHPDefaults.XML_PARAMS_TRAP_ID, trap.getId()));
	}

	public static String getPatrolPoints(double lat, double lon, double radiusMiles)
	{
		// The body is the same as requestAllTrapsInArea. The radius keeps its fraction here,
		// unlike the trip overload below, which truncates it.
		return session(area(lat, lon, radiusMiles));
	}

	public static String listTrips()
	{
		// Only the command is sent, with no obj element, because the command helper is not used.
		return session(element(PHPDefaults.XML_PARAMS_CMD, "listtrips"));
	}

	public static String getAllPointsForTrip(String tripId)
	{
		return session(command("getpoints", tripId));
	}

	/** The points of the trip within the radius, in whole miles. */
	public static String getAllPointsForTrip(String tripId, double lat, double lon, double radiusMiles, int zoom)
	{
		// The cast truncates toward zero, so 2.9 miles is sent as radius 2 and 0.5 as 0. zoom is
		// boxed to Integer and written as a whole number.
		return session(command("getpoints", tripId) + area(lat, lon, (int) radiusMiles) + element("zoom", zoom));
	}

	public static String uploadTripPoints(MyTrip trip, ArrayList<MyTripPoint> points)
	{
		// Points are appended in list order and end up inside a single points wrapper. An empty
		// list still sends the wrapper, with nothing in it.
		StringBuilder xml = new StringBuilder();
		for (MyTripPoint point : points)
			xml.append(point(point));
		return session(command("uploadpoints", trip.getTripId()) + "<" + PHPDefaults.XML_PARAMS_POINTS + ">" + xml + "</"
				+ PHPDefaults.XML_PARAMS_POINTS + ">");
	}

	/** Only the changed fields; a changed picture goes in the image part of the request. */
	public static String updateTrip(MyTrip trip, Set<Defaults.TRIP_UPDATES> changes)
	{
		// Each flag in the set adds its element on its own, so an empty set sends only cmd and
		// obj. VISIBILITY is written under the tag privacy, and IMAGE adds only a marker element
		// whose value is 1.
		return session(command("updatetrip", trip.getTripId())
				+ (changes.contains(Defaults.TRIP_UPDATES.NAME) ? element("name", trip.getName()) : "")
				+ (changes.contains(Defaults.TRIP_UPDATES.SUMMARY) ? element("summary", trip.getSummary()) : "")
				+ (changes.contains(Defaults.TRIP_UPDATES.STATUS) ? element("status", trip.getStatus()) : "")
				+ (changes.contains(Defaults.TRIP_UPDATES.VISIBILITY) ? element("privacy", trip.getPrivacy()) : "")
				+ (changes.contains(Defaults.TRIP_UPDATES.IMAGE) ? element("image", "1") : ""));
	}

	public static String uploadTripPoint(MyTrip trip, MyTripPoint point)
	{
		// The single point element follows the command directly, with no points wrapper around it
		// as uploadTripPoints has.
		return session(command("addpoint", trip.getTripId()) + point(point));
	}

	public static String deleteTrip(MyTrip trip)
	{
		return session(command("deletetrip", trip.getTripId()));
	}

	private static String session(String params)
	{
		// If the session holds no user (getUser returns null), message leaves out the user name
		// and hash.
		return message(SessionManager.getInstance().getUser(), null, params);
	}

	private static String message(User user, String code, String params)
	{
		// The four fixed fields always come first and in this order. The user fields follow only
		// for a non-null user, and getPassword's value is written under the hash tag.
		String auth = element(PHPDefaults.XML_AUTH_APPID, PHPDefaults.PHP_APP_APPID)
				+ element(PHPDefaults.XML_AUTH_DEVICEID, Defaults.APP_DEVICEID)
				+ element(PHPDefaults.XML_AUTH_DEVICETYPE, Defaults.APP_DEVICETYPE)
				+ element(PHPDefaults.XML_AUTH_CAP, PHPDefaults.PHP_APP_CAPABILITIES);
		if (user != null)
			auth += element(PHPDefaults.XML_AUTH_UNAME, user.getUserName()) + element(PHPDefaults.XML_AUTH_HASH, user.getPassword());
		// params is inserted without escaping, so it must already be markup built by element. The
		// os value is "android-" followed by the SDK level, e.g. android-30.
		return "<" + PHPDefaults.XML_DRANOBEX + ">" + "<" + PHPDefaults.XML_AUTH + ">" + auth + element(PHPDefaults.XML_AUTH_CODE, code)
				+ "</" + PHPDefaults.XML_AUTH + ">" + "<" + PHPDefaults.XML_META + ">" + element(PHPDefaults.XML_META_OS, "android-" + Build.VERSION.SDK_INT)
				+ "</" + PHPDefaults.XML_META + ">" + "<" + PHPDefaults.XML_PARAMS + ">" + params + "</" + PHPDefaults.XML_PARAMS + ">"
				+ "</" + PHPDefaults.XML_DRANOBEX + ">";
	}

	private static String command(String cmd, String tripId)
	{
		// A null tripId leaves out the obj element and keeps only cmd.
		return element(PHPDefaults.XML_PARAMS_CMD, cmd) + element(PHPDefaults.XML_PARAMS_OBJ, tripId);
	}

	private static String area(double lat, double lon, Object radius)
	{
		// radius is typed Object so each caller decides its form: a double prints as 5.0 and an
		// int as 5.
		return element(PHPDefaults.XML_PARAMS_LAT, lat) + element(PHPDefaults.XML_PARAMS_LON, lon) + element(PHPDefaults.XML_PARAMS_RADIUS, radius);
	}

	/** A trip point; fields it does not have are left out. */
	private static String point(MyTripPoint point)
	{
		// The child order is fixed. Any getter that returns null drops its element, which is how
		// missing fields are left out.
		return "<" + PHPDefaults.XML_PARAMS_POINT + ">" + element("pointid", point.getPointId()) + element("type", point.getType())
				+ element("state", point.getState()) + element("name", point.getName()) + element("value", point.getValue())
				+ element(PHPDefaults.XML_PARAMS_LAT, point.getLat()) + element(PHPDefaults.XML_PARAMS_LON, point.getLon())
				+ element(PHPDefaults.XML_PARAMS_TIME, point.getTime()) + "</" + PHPDefaults.XML_PARAMS_POINT + ">";
	}

	/** An element holding the value as escaped text, or nothing when the value is null. */
	private static String element(String name, Object value)
	{
		// An empty string is not null, so it still produces an empty element pair.
		if (value == null)
			return "";
		// & is replaced first; doing it later would turn the & of &lt; into &amp;lt;. For example
		// "Works <well>" becomes "Works &lt;well&gt;".
		String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// The tag name is inserted as given, with no escaping.
		return "<" + name + ">" + text + "</" + name + ">";
	}
}
