/*
 * Lets the user pick 2D or 3D map display, miles or kilometres, auto-zoom and follow, and saves
 * them to shared preferences. init finds the six widgets and wires click handlers that update four
 * boolean fields. It then loads those fields from stored values and pushes them into the widgets
 * through setupStartButtons. Save writes the fields, not the widgets, and the fields also travel
 * through the instance-state bundle; onOrientationChanged applies them to the widgets again.
 * Cancel leaves stored values untouched.
 */
package com.dranobex.android.activity.preference;

import android.os.Bundle;
import android.view.View;

import com.dranobex.android.R;
import com.dranobex.android.activity.preference.component.CheckBoxPreference;
import com.dranobex.android.activity.preference.component.RadioButtonPreference;

public class MapOptionsPreferenceScreen extends PreferenceScreen
{
	private static final String		CLASS_NAME								= "MapOptions";

	private static final String		BUNDLE_KEY_MAP_MODE						= "mapOptionsPreferenceScreenBundleKeyMapMode";
	private static final String		BUNDLE_KEY_UNITS						= "mapOptionsPreferenceScreenBundleKeyUnits";
	private static final String		BUNDLE_KEY_ZOOM							= "mapOptionsPreferenceScreenBundleKeyZoom";
	private static final String		BUNDLE_KEY_FOLLOW						= "mapOptionsPreferenceScreenBundleKeyFollow";

	/**
	 * True for 3D, false for 2D; Save also derives the stored tilt level from it.
	 */
	private boolean					selectedMapDisplay3D;
	/**
	 * True means miles, false means kilometres, matching the key it is stored under.
	 */
	private boolean					selectedUnits;
	private boolean					zoom;
	private boolean					follow;
	
	/**
	 * Set in init; every handler and setup method below dereferences these, so they must be found
	 * before any of them runs.
	 */
	RadioButtonPreference			_2dPref;
	RadioButtonPreference			_3dPref;
	RadioButtonPreference			milesPref;
	RadioButtonPreference			kmPref;

	CheckBoxPreference				checkboxZoom;
	CheckBoxPreference				checkboxFollow;	

	@Override
	protected void setupXMLResources()
	{
		addPreferencesFromResource(R.xml.settings_mapoptions_preference);
	}

	@Override
	protected void init()
	{
		// findPreference finds these keys only once setupXMLResources has added the resource.
		this._2dPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_mapoptions_2d));
		this._3dPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_mapoptions_3d));
		this.milesPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_mapoptions_miles));
		this.kmPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_mapoptions_km));
		this.checkboxZoom = (CheckBoxPreference) findPreference(getString(R.string.preference_key_mapoptions_zoom));
		this.checkboxFollow = (CheckBoxPreference) findPreference(getString(R.string.preference_key_mapoptions_follow));
	
		setupKeyReference(R.string.preference_key_mapoptions_zoom, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Copies the box's state as it stands when the listener runs, so zoom mirrors the
				// display rather than being toggled on its own.
				zoom = checkboxZoom.getCheckBox().isChecked();
			}
		});
		
		setupKeyReference(R.string.preference_key_mapoptions_follow, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				follow = checkboxFollow.getCheckBox().isChecked();
			}
		});
		
		setupKeyReference(R.string.preference_key_mapoptions_2d, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the other button is cleared here; the pair acts as one radio group because
				// each handler clears its partner.
				_3dPref.getRadioButton().setChecked(false);
				selectedMapDisplay3D = false;
			}
		});

		setupKeyReference(R.string.preference_key_mapoptions_3d, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_2dPref.getRadioButton().setChecked(false);
				selectedMapDisplay3D = true;
			}
		});

		setupKeyReference(R.string.preference_key_mapoptions_miles, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				kmPref.getRadioButton().setChecked(false);
				selectedUnits = true;
			}
		});

		setupKeyReference(R.string.preference_key_mapoptions_km, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				milesPref.getRadioButton().setChecked(false);
				selectedUnits = false;
			}
		});

		// Defaults when nothing is stored yet: 3D, miles, auto-zoom off, follow on.
		this.selectedMapDisplay3D = sharedPreferences.getBoolean("preferencemapoptionsdisplay3d", true);
		this.selectedUnits = sharedPreferences.getBoolean("preferencemapoptionsdisplaymiles", true);
		this.zoom = sharedPreferences.getBoolean("preferencemapoptionsdisplayautozoom", false);
		this.follow = sharedPreferences.getBoolean("preferencemapoptionsdisplayfollow", true);

		// Runs after the fields are loaded, so the widgets show stored values rather than the
		// false defaults of fresh fields.
		setupStartButtons();
	}

	private void setupStartButtons()
	{
		setupDisplayMode();
		setupDisplayUnits();
		
		this.checkboxZoom.getCheckBox().setChecked(zoom);
		this.checkboxFollow.getCheckBox().setChecked(follow);
	}

	private void setupDisplayUnits()
	{
		// Sets both buttons explicitly, so exactly one is checked whatever the widgets showed
		// before.
		if (this.selectedUnits == true)
		{
			this.milesPref.getRadioButton().setChecked(true);
			this.kmPref.getRadioButton().setChecked(false);
		}
		else
		{
			this.milesPref.getRadioButton().setChecked(false);
			this.kmPref.getRadioButton().setChecked(true);
		}
	}

	private void setupDisplayMode()
	{
		if (this.selectedMapDisplay3D == true)
		{
			this._3dPref.getRadioButton().setChecked(true);
			this._2dPref.getRadioButton().setChecked(false);
		}
		else
		{
			this._3dPref.getRadioButton().setChecked(false);
			this._2dPref.getRadioButton().setChecked(true);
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
				MapOptionsPreferenceScreen.this.onBackPressed();
			}
		});

		setPositiveAction(getString(R.string.preference_save), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each value is written through its own editor and committed before the next, so
				// the four writes are separate changes rather than one.
				sharedPreferences.edit().putBoolean("preferencemapoptionsdisplay3d", selectedMapDisplay3D).commit();
				sharedPreferences.edit().putBoolean("preferencemapoptionsdisplaymiles", selectedUnits).commit();
				sharedPreferences.edit().putBoolean("preferencemapoptionsdisplayautozoom", zoom).commit();
				sharedPreferences.edit().putBoolean("preferencemapoptionsdisplayfollow", follow).commit();
				// Tilt follows the mode: 3D stores 60 and 2D stores 0, so saving with 2D selected
				// writes 0 to preferencetiltlevel.
				if( selectedMapDisplay3D )
				{
					sharedPreferences.edit().putInt("preferencetiltlevel", 60).commit();
				}
				else
				{
					sharedPreferences.edit().putInt("preferencetiltlevel", 0).commit();
				}
				MapOptionsPreferenceScreen.this.returnToMapScreen();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		bundle.putBoolean(BUNDLE_KEY_MAP_MODE, this.selectedMapDisplay3D);
		bundle.putBoolean(BUNDLE_KEY_UNITS, this.selectedUnits);
		bundle.putBoolean(BUNDLE_KEY_ZOOM, this.zoom);
		bundle.putBoolean(BUNDLE_KEY_FOLLOW, this.follow);
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle)
	{
		// Overwrites the values loaded in init with the unsaved choices; onOrientationChanged then
		// shows them in the widgets.
		this.selectedMapDisplay3D = bundle.getBoolean(BUNDLE_KEY_MAP_MODE);
		this.selectedUnits = bundle.getBoolean(BUNDLE_KEY_UNITS);
		this.zoom = bundle.getBoolean(BUNDLE_KEY_ZOOM);
		this.follow = bundle.getBoolean(BUNDLE_KEY_FOLLOW);
	}

	@Override
	protected void onOrientationChanged()
	{
		setupStartButtons();
	}

	@Override
	protected String getClassName()
	{
		return CLASS_NAME;
	}
}
