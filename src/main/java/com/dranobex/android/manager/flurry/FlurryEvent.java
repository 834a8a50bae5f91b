/*
 * Collects string parameters keyed by enum name and sends them with the event name through
 * `FlurryAgent` when `send` is called.
 */
package com.dranobex.android.manager.flurry;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * One analytics event with its parameters, sent through FlurryAgent.
 */
public class FlurryEvent
{
	private final FLURRY_EVENT_NAME name;
	/**
	 * Putting the same parameter twice keeps the last value.
	 */
	private final Map<String, String> parameters = new HashMap<String, String>();

	public FlurryEvent(FLURRY_EVENT_NAME name)
	{
		this.name = name;
	}

	public void putParameter(FLURRY_PARAMETER_NAME parameter, String value)
	{
		parameters.put(parameter.name(), value);
	}

	public void send()
	{
		// Can be called more than once; each call sends the parameters as they stand.
		FlurryAgent.onEvent(name.name(), parameters);
	}
}
