package com.dranobex.android.manager.flurry;

/**
 * The analytics events the preference screens send.
 */
public enum FLURRY_EVENT_NAME
{
	SCREEN_CHANGE,
	PATROL_SETTINGS_CHANGE,
	TRAFFIC_SETTINGS_CHANGE,
	CLEAR_CACHE,
	RUN_IN_BACKGROUND_CHANGED
}
