/*
 * Lets the user pick auto, portrait or landscape screen orientation, stored as an ActivityInfo
 * constant under the key orientation. On each click, the three row handlers in init look up the
 * other rows, clear them and record the matching constant in selectedOrientation. The auto handler
 * also installs an icon listener on the landscape row. The field survives rotation through the
 * instance-state bundle and is shown again by onOrientationChanged; Save commits it and returns to
 * the map.
 */
package com.dranobex.android.activity.preference;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.dranobex.android.R;
import com.dranobex.android.activity.preference.component.RadioButtonPreference;

public class OrientationPreferenceScreen extends PreferenceScreen 
{
	private static final String CLASS_NAME = "Orientation";
	
	private static final String BUNDLE_KEY = "orientationPreferenceScreenBundleKey"; 
	/**
	 * Holds one of ActivityInfo's SCREEN_ORIENTATION_SENSOR, PORTRAIT or LANDSCAPE constants; auto
	 * maps to SENSOR.
	 */
	private int selectedOrientation;

	@Override
	protected void setupXMLResources()
	{
		addPreferencesFromResource(R.xml.settings_orientation_preference);
	}
	
	@Override
	protected void init()
	{
		setupKeyReference(R.string.preference_key_orientation_auto, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Rows are looked up on each click instead of being cached, so these handlers need
				// no fields.
				final RadioButtonPreference landPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_orientation_landscape));
				final RadioButtonPreference portPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_orientation_portrait));
				
				// The auto handler clears both fixed orientations and leaves its own button as it
				// is.
				landPref.getRadioButton().setChecked(false);
				portPref.getRadioButton().setChecked(false);
				// After auto is chosen, clicking the landscape row's icon selects landscape, as the
				// row itself does; it is saved with the Save action.
				landPref.setIconClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						landPref.getRadioButton().setChecked(true);
						portPref.getRadioButton().setChecked(false);
						((RadioButtonPreference) findPreference(getString(R.string.preference_key_orientation_auto))).getRadioButton().setChecked(false);
						selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					}
				});
				// Auto is recorded as SCREEN_ORIENTATION_SENSOR, the value setupStartRadioButton
				// maps back to the auto row.
				selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;				
			}
		});
		
		setupKeyReference(R.string.preference_key_orientation_portrait, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final RadioButtonPreference landPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_orientation_landscape));
				final RadioButtonPreference autoPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_orientation_auto));
				
				landPref.getRadioButton().setChecked(false);
				autoPref.getRadioButton().setChecked(false);
				selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		});
		
		setupKeyReference(R.string.preference_key_orientation_landscape, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final RadioButtonPreference autoPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_orientation_auto));
				final RadioButtonPreference portPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_orientation_portrait));
				
				autoPref.getRadioButton().setChecked(false);
				portPref.getRadioButton().setChecked(false);
				selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		});

		// With nothing stored, the screen starts on SCREEN_ORIENTATION_SENSOR, the auto choice.
		this.selectedOrientation = this.sharedPreferences.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	private void setupStartRadioButton()
	{
		// SENSOR and any value not matched above, such as SCREEN_ORIENTATION_UNSPECIFIED, check
		// the auto row; only one button is set and none is cleared.
		switch (this.selectedOrientation)
		{
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				final RadioButtonPreference pref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_orientation_portrait));
				pref.getRadioButton().setChecked(true);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				final RadioButtonPreference pref1 = (RadioButtonPreference) findPreference(getString(R.string.preference_key_orientation_landscape));
				pref1.getRadioButton().setChecked(true);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
				final RadioButtonPreference pref2 = (RadioButtonPreference) findPreference(getString(R.string.preference_key_orientation_auto));
				pref2.getRadioButton().setChecked(true);
				break;
			default:
				final RadioButtonPreference pref3 = (RadioButtonPreference) findPreference(getString(R.string.preference_key_orientation_auto));
				pref3.getRadioButton().setChecked(true);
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
				// Cancel discards the field; the stored orientation is written only by Save.
				OrientationPreferenceScreen.this.onBackPressed();
			}
		});
		
		setPositiveAction(getString(R.string.preference_save), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The ActivityInfo constant itself is stored, not a row index.
				sharedPreferences.edit().putInt("orientation", selectedOrientation).commit();
				OrientationPreferenceScreen.this.returnToMapScreen();
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		bundle.putInt(BUNDLE_KEY, selectedOrientation);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle bundle)
	{
		// Replaces the value loaded in init with the unsaved choice, so rotation keeps it.
		selectedOrientation = bundle.getInt(BUNDLE_KEY);
	}
	
	@Override
	protected void onOrientationChanged()
	{
		// Re-checks the button matching selectedOrientation.
		setupStartRadioButton();		
	}
	
	@Override
	protected String getClassName()
	{
		return CLASS_NAME;
	}
}
