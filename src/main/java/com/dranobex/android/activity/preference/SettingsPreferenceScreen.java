/*
 * Top-level settings menu with no bottom bar: init maps each menu preference key to a class that
 * the base click routing starts as an activity. The map-mode entry is registered only when the
 * stored map type is 1; for any other value it is removed from the menu category.
 * preferenceClearCache deletes every stored trap, shows the deleted count in a toast and sends an
 * analytics event.
 */
package com.dranobex.android.activity.preference;

import com.dranobex.android.R;
import com.dranobex.android.controller.SettingsPreferenceController;
import com.dranobex.android.manager.FlurryManager;
import com.dranobex.android.manager.flurry.FLURRY_EVENT_NAME;
import com.dranobex.android.manager.flurry.FLURRY_PARAMETER_NAME;
import com.dranobex.android.manager.flurry.FlurryEvent;

public class SettingsPreferenceScreen extends PreferenceScreen
{
	
	private static final String BUNDLE_KEY								= "settingsPreferenceScreenBundleKey";
	
	private static final String CLASS_NAME								= "SettingsMenu";
	
	@Override
	protected void setupXMLResources()
	{
		addPreferencesFromResource(R.xml.settings_menu_preferences);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void init()
	{
		// This screen has no save or cancel step; every entry navigates somewhere else.
		hideBottomBar();

		setupKeyReference(R.string.preference_key_settings_audio, AudioSettingsPreferenceScreen.class);
		setupKeyReference(R.string.preference_key_settings_map_display, MapDisplayPreferenceScreen.class);
		setupKeyReference(R.string.preference_key_settings_menu_trap, TrapAlertNotificationPreferenceScreen.class);
		setupKeyReference(R.string.preference_key_settings_alert, SettingsPreferenceController.class);
		setupKeyReference(R.string.preference_key_settings_map_options, MapOptionsPreferenceScreen.class);


		// With nothing stored the value defaults to 1, so a fresh install still shows the map-mode
		// entry.
		int mapType = sharedPreferences.getInt("preferencemaptype", 1);

		//Map mode preferences are only offered for map type 1
		if(mapType == 1)
		{
			setupKeyReference(R.string.preference_key_settings_map_mode, MapModePreferenceScreen.class);
		}
		else
		{
			// removePreference does nothing if the entry or the category is missing, so repeated
			// calls are harmless.
			removePreference(getString(R.string.preference_key_settings_map_mode), getString(R.string.preference_key_settings_menu));
		}

		setupKeyReference(R.string.preference_key_settings_map_type, MapTypePreferenceScreen.class);
		setupKeyReference(R.string.preference_key_settings_orientation, OrientationPreferenceScreen.class);
	}

	/**
	 * Left empty because the bar is hidden in init.
	 */
	@Override
	protected void setupBottomBar()
	{
	}

	/**
	 * No per-screen state needs reapplying on resume.
	 */
	@Override
	protected void onOrientationChanged()
	{
	}
	
	public void preferenceClearCache()
	{
		// deleteAllTraps returns the number removed, which fills the format argument of the toast
		// string.
		int deleted = trapManager.deleteAllTraps();

		showToastMessage(getString(R.string.settings_trap_cache_cleared, deleted));
		
		sendFlurryClearCacheEvent(deleted);
	}
	
	@Override
	protected String getClassName()
	{
		return CLASS_NAME;
	}	
	
	private void sendFlurryClearCacheEvent(int numTrapsCleared)
	{
		FlurryEvent event = FlurryManager.createEvent(FLURRY_EVENT_NAME.CLEAR_CACHE);
		event.send();
	}
	
	private void sendFlurryRunInBackgroundChangeEvent(boolean newStatus)
	{
		FlurryEvent event = FlurryManager.createEvent(FLURRY_EVENT_NAME.RUN_IN_BACKGROUND_CHANGED);
		event.putParameter(FLURRY_PARAMETER_NAME.SETTINGS_IS_ACTIVE, String.valueOf(newStatus));
		event.send();
	}
}
