/*
 * Lets the user turn four map overlays on or off, holding the pending choices in a boolean array
 * indexed by enum ordinal until Save writes them to shared preferences. init binds each checkbox
 * row to a toggle of its array slot, then loadMapDisplaySettings fills both the array and the
 * checkboxes from storage. Unsaved toggles survive recreation through the instance-state bundle,
 * and onOrientationChanged pushes the array back onto the checkboxes. On Save it commits all
 * values, sends an analytics event for each of traffic and patrol whose value changed, and returns
 * to the map; Cancel goes back without writing.
 */
package com.dranobex.android.activity.preference;

import android.os.Bundle;
import android.view.View;

import com.dranobex.android.R;
import com.dranobex.android.activity.preference.component.CheckBoxPreference;
import com.dranobex.android.manager.FlurryManager;
import com.dranobex.android.manager.flurry.FLURRY_EVENT_NAME;
import com.dranobex.android.manager.flurry.FLURRY_PARAMETER_NAME;
import com.dranobex.android.manager.flurry.FlurryEvent;

public class MapDisplayPreferenceScreen extends PreferenceScreen
{
    private static final String CLASS_NAME = "ItemsDisplayedOnMap";

    /**
     * Each constant pairs the preference key resource of its on-screen row with the
     * shared-preferences key its value is saved under; its ordinal is its index into
     * mapDisplayOptions.
     */
    public static enum MAP_DISPLAY_PREFERENCES
    {
        TRAFFIC(R.string.preference_key_mapitems_traffic,
                "preferencemapdisplayshowtraffic"),
        PATROL_LINES(R.string.preference_key_mapitems_patrol,
                     "preferencemapdisplayshowpatrol"),
        SPEED_LIMIT(R.string.preference_key_mapitems_speed_limit,
                    "preferencemapdisplayalertspeedlimit"),
        VIRTUAL_RADAR(R.string.preference_key_mapitems_virtual_radar,
                      "preferencemapdisplayshowvirtualradar");

        int preferenceKeyResourceID;
        String saveKey;

        private MAP_DISPLAY_PREFERENCES(int preferenceKeyResourceID, String saveKey)
        {
            this.preferenceKeyResourceID = preferenceKeyResourceID;
            this.saveKey = saveKey;
        }
    }

    /**
     * Pending, unsaved state with one slot per constant; it is sized from values(), so TRAFFIC
     * uses slot 0 and VIRTUAL_RADAR slot 3, and a new constant gets its own slot.
     */
    private boolean mapDisplayOptions[] = new boolean[MAP_DISPLAY_PREFERENCES.values().length];

    private final String BUNDLE_KEY = "mapDisplayPreferenceScreenBundleKey";

    @Override
    protected void setupXMLResources()
    {
        this.addPreferencesFromResource(R.xml.settings_mapitems_preference);
    }

    @Override
    protected void init()
    {
        // Row clicks change only the in-memory array; nothing reaches shared preferences until
        // Save.
        setupKeyReference(R.string.preference_key_mapitems_traffic,
                          new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleCheckState(MAP_DISPLAY_PREFERENCES.TRAFFIC);
            }
        });

        setupKeyReference(R.string.preference_key_mapitems_patrol,
                          new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleCheckState(MAP_DISPLAY_PREFERENCES.PATROL_LINES);
            }
        });

        setupKeyReference(R.string.preference_key_mapitems_speed_limit,
                          new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleCheckState(MAP_DISPLAY_PREFERENCES.SPEED_LIMIT);
            }
        });

        setupKeyReference(R.string.preference_key_mapitems_virtual_radar,
                          new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleCheckState(MAP_DISPLAY_PREFERENCES.VIRTUAL_RADAR);
            }
        });

        // Runs after the listeners are bound and overwrites every slot of the array, so the
        // all-false initial values of the field never remain after init.
        loadMapDisplaySettings();
    }

    @Override
    protected void setupBottomBar()
    {
        setNegativeAction(getString(R.string.preference_cancel),
                          new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        setPositiveAction(getString(R.string.preference_save),
                          new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The settings are committed before returnToMapScreen is called.
                saveMapDisplaySettings();
                returnToMapScreen();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // The whole array goes under a single bundle key, preserving toggles that have not been
        // saved yet.
        bundle.putBooleanArray(BUNDLE_KEY, mapDisplayOptions);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle)
    {
        // Replaces the array reference with the saved copy, so the restored pending choices are
        // what onOrientationChanged applies to the checkboxes.
        mapDisplayOptions = bundle.getBooleanArray(BUNDLE_KEY);
    }

    @Override
    protected void onOrientationChanged()
    {
        // Re-applies the pending state to every checkbox; for example, if traffic was unchecked
        // but not saved, its box shows unchecked again afterwards.
        for(MAP_DISPLAY_PREFERENCES option : MAP_DISPLAY_PREFERENCES.values())
        {
            boolean checked = mapDisplayOptions[option.ordinal()];

            CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(option.preferenceKeyResourceID));

            pref.getCheckBox().setChecked(checked);
        }
    }

    private void saveMapDisplaySettings()
    {
    	boolean oldTrafficSetting, oldPatrolSetting, newTrafficSetting, newPatrolSetting;
    	// Old values are read before writing so that change events go out only for real changes.
    	// Unstored values default to true, as loadMapDisplaySettings shows them.
    	oldTrafficSetting = sharedPreferences.getBoolean(MAP_DISPLAY_PREFERENCES.TRAFFIC.saveKey, true);
    	oldPatrolSetting = sharedPreferences.getBoolean(MAP_DISPLAY_PREFERENCES.PATROL_LINES.saveKey, true);
    	
        // Each option is committed in its own edit, so after the loop all four keys exist in
        // storage.
        for (MAP_DISPLAY_PREFERENCES option : MAP_DISPLAY_PREFERENCES.values())
        {
        	
            sharedPreferences.edit()
                .putBoolean(option.saveKey, mapDisplayOptions[option.ordinal()])
                .commit();
        }
        
        // The false default cannot take effect here because the loop above has just committed both
        // keys.
        newTrafficSetting = sharedPreferences.getBoolean(MAP_DISPLAY_PREFERENCES.TRAFFIC.saveKey, false);
    	newPatrolSetting = sharedPreferences.getBoolean(MAP_DISPLAY_PREFERENCES.PATROL_LINES.saveKey, false);
    	
    	// Example: stored patrol is true, the user unchecks it and saves, giving old true and new
    	// false, so one patrol event is sent with false, while an unchanged traffic value sends no
    	// event.
    	if (oldPatrolSetting != newPatrolSetting)
    	{
    		sendFlurryPatrolSettingChangeEvent(newPatrolSetting);
    	}
    	
    	if (oldTrafficSetting != newTrafficSetting)
    	{
    		sendFlurryTrafficSettingChangeEvent(newTrafficSetting);
    	}
    }

    private void loadMapDisplaySettings()
    {
        for (MAP_DISPLAY_PREFERENCES option : MAP_DISPLAY_PREFERENCES.values()) 
        {
            // An unset key reads as true, so on first use all four overlays start out enabled.
            boolean checked = sharedPreferences.getBoolean(option.saveKey, true); 

            this.mapDisplayOptions[option.ordinal()] = checked;

            CheckBoxPreference pref =
                (CheckBoxPreference)findPreference(getString(option.preferenceKeyResourceID));

            pref.getCheckBox().setChecked(checked);
        }      
    }

    /**
     * Flips one slot, turning true to false and false to true; it is called once per click on the
     * matching row.
     */
    private void toggleCheckState(MAP_DISPLAY_PREFERENCES option)
    {
        if(mapDisplayOptions[option.ordinal()] == true)
        {
            mapDisplayOptions[option.ordinal()] = false;
        } 
        else 
        {
            mapDisplayOptions[option.ordinal()] = true;
        }
    }

	@Override
	protected String getClassName()
	{
		return CLASS_NAME;
	}

	private void sendFlurryPatrolSettingChangeEvent(boolean newStatus)
	{
		FlurryEvent flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.PATROL_SETTINGS_CHANGE);
		// The new state is sent as the text "true" or "false".
		flurryEvent.putParameter(FLURRY_PARAMETER_NAME.SETTINGS_IS_ACTIVE, String.valueOf(newStatus));
		flurryEvent.send();
	}

	private void sendFlurryTrafficSettingChangeEvent(boolean newStatus)
	{
		FlurryEvent flurryEvent = FlurryManager.createEvent(FLURRY_EVENT_NAME.TRAFFIC_SETTINGS_CHANGE);
		flurryEvent.putParameter(FLURRY_PARAMETER_NAME.SETTINGS_IS_ACTIVE, String.valueOf(newStatus));
		flurryEvent.send();
	}
}
