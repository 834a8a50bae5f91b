package com.dranobex.android.manager;

import android.content.Context;

import com.dranobex.android.manager.flurry.FLURRY_EVENT_NAME;
import com.dranobex.android.manager.flurry.FlurryEvent;
import com.flurry.android.FlurryAgent;

/**
 * Static analytics functions over FlurryAgent. The session is kept for the context that started
 * it.
 */
public class FlurryManager
{
	private static final String API_KEY = "YOUR_FLURRY_API_KEY";

	private static Context context;

	public static void startSession(Context sessionContext)
	{
		context = sessionContext;
		FlurryAgent.onStartSession(sessionContext, API_KEY);
	}

	public static void endSession()
	{
		FlurryAgent.onEndSession(context);
	}

	public static FlurryEvent createEvent(FLURRY_EVENT_NAME name)
	{
		return new FlurryEvent(name);
	}
}
