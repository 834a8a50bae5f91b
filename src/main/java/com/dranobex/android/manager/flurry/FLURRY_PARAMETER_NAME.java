package com.dranobex.android.manager.flurry;

/**
 * The parameter names of the analytics events.
 */
public enum FLURRY_PARAMETER_NAME
{
	SCREEN_NAME,
	SETTINGS_IS_ACTIVE
}
