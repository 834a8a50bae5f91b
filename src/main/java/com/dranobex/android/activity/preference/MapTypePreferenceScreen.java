/*
 * Lets the user choose one of three map types, held as an int in selectedMapType and saved under
 * preferencemaptype. init wires three row handlers that each clear the other two buttons and
 * record the choice, then loads the stored type with map as the default. onOrientationChanged
 * checks the button for the current value. The value also travels through the instance-state
 * bundle so an unsaved choice survives, and Save commits it and returns to the map.
 */
package com.dranobex.android.activity.preference;

import android.os.Bundle;
import android.view.View;

import com.dranobex.android.R;
import com.dranobex.android.activity.preference.component.RadioButtonPreference;

public class MapTypePreferenceScreen extends PreferenceScreen 
{
	private static final String CLASS_NAME = "MapType";
	
	private static final String BUNDLE_KEY = "mapTypePreferenceScreenBundleKey";
	// 1 = map, 2 = satellite, 3 = terrain
	private int selectedMapType;

	@Override
	protected void setupXMLResources()
	{
		addPreferencesFromResource(R.xml.settings_maptype_preference);
	}
	
	@Override
	protected void init()
	{
		// Kept as final locals so the anonymous handlers below can capture them.
		final RadioButtonPreference mapPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_maptype_map));
		final RadioButtonPreference terrainPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_maptype_terrain));
		final RadioButtonPreference satellitePref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_maptype_satellite));
		
		setupKeyReference(R.string.preference_key_maptype_map, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each handler clears the other two buttons; a row's own button is not set here.
				terrainPref.getRadioButton().setChecked(false);
				satellitePref.getRadioButton().setChecked(false);
				selectedMapType = 1;
			}
		});
		
		setupKeyReference(R.string.preference_key_maptype_satellite, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mapPref.getRadioButton().setChecked(false);
				terrainPref.getRadioButton().setChecked(false);
				selectedMapType = 2;
			}
		});
		
		setupKeyReference(R.string.preference_key_maptype_terrain, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mapPref.getRadioButton().setChecked(false);
				satellitePref.getRadioButton().setChecked(false);
				selectedMapType = 3;
			}
		});

		// A missing key defaults to 1, the plain map.
		selectedMapType = sharedPreferences.getInt("preferencemaptype", 1);
	}

	private void setupStartRadioButton()
	{
		// Only checks the button matching the value and clears none; a value outside 1 to 3, such
		// as 0, checks the map row.
		switch (selectedMapType)
		{
			case 1:
				RadioButtonPreference pref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_maptype_map));				
				pref.getRadioButton().setChecked(true);
				break;
			case 2:
				pref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_maptype_satellite));				
				pref.getRadioButton().setChecked(true);
				break;
			case 3:
				pref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_maptype_terrain));				
				pref.getRadioButton().setChecked(true);
				break;
			default:
				pref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_maptype_map));				
				pref.getRadioButton().setChecked(true);
				break;
		}
		
	}

	@Override
	protected void setupBottomBar()
	{
		setNegativeAction(getString(R.string.preference_cancel), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MapTypePreferenceScreen.this.onBackPressed();
			}
		});
		
		setPositiveAction(getString(R.string.preference_save), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Writes the int as held; Cancel skips this, so an unsaved click followed by
				// Cancel leaves the stored type unchanged.
				sharedPreferences.edit().putInt("preferencemaptype", selectedMapType).commit();
				MapTypePreferenceScreen.this.returnToMapScreen();
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		bundle.putInt(BUNDLE_KEY, selectedMapType);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle bundle)
	{
		// Bundle.getInt returns 0 when the key is absent, which setupStartRadioButton shows as the
		// map row.
		selectedMapType = bundle.getInt(BUNDLE_KEY);
	}
	
	@Override
	protected void onOrientationChanged()
	{
		setupStartRadioButton();
	}
	
	@Override
	protected String getClassName()
	{
		return CLASS_NAME;
	}
}
