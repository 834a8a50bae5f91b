package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stands in for the Flurry analytics SDK: sessions and events are only written to the log, nothing
 * is sent anywhere.
 */
public class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey)
	{
		Log.d(TAG, "session start");
	}

	public static void onEndSession(Context context)
	{
		Log.d(TAG, "session end");
	}

	public static void onEvent(String eventName, Map<String, String> parameters)
	{
		Log.d(TAG, eventName + " " + parameters);
	}
}
