/*
 * Lets the user switch seven point-of-interest categories on or off and saves each as its own
 * boolean preference. The POI_OPTION enum ties each category to its preference row and storage
 * key. A boolean array indexed by ordinal holds the pending state. init wires each row to
 * toggleCheckState, then loadPOISettings fills the array and checkboxes from stored values. Save
 * writes the array back, and the array also passes through the instance-state bundle so
 * onOrientationChanged can redraw the boxes.
 */
package com.dranobex.android.activity.preference;

import android.os.Bundle;
import android.view.View;

import com.dranobex.android.R;
import com.dranobex.android.activity.preference.component.CheckBoxPreference;

public class POIPreferenceScreen extends PreferenceScreen
{
	public enum POI_OPTION
	{
		BANK_ATM(1, R.string.preference_key_poi_atm, "POIKeyBank"),
		GAS_STATION(2, R.string.preference_key_poi_gas, "POIKeyGas"),
		PARKING(3, R.string.preference_key_poi_parking, "POIKeyParking"),
		RESTAURANTS(9, R.string.preference_key_poi_restaurants, "POIKeyRestaurants"),
		POLICE_STATION(5, R.string.preference_key_poi_police, "POIKeyPolice"),
		FIRE_STATION(6, R.string.preference_key_poi_fire, "POIKeyFire"),
		COFFEE(81, R.string.preference_key_poi_coffee, "POIKeyCoffee");

		int	id;
		/**
		 * Resource ID of the string key that names the category's checkbox row in the XML.
		 */
		int	preferenceKeyResourceID;
		/**
		 * Shared-preferences key the category's flag is stored under; it does not depend on
		 * ordinal, so reordering the constants keeps stored values matched.
		 */
		String	saveKey;

		POI_OPTION(int id, int preferenceKeyResourceID, String saveKey)
		{
			this.id = id;
			this.preferenceKeyResourceID = preferenceKeyResourceID;
			this.saveKey = saveKey;
		}
	}

	private static final String	CLASS_NAME	= "PointsOfInterest";

	private static final String	BUNDLE_KEY	= "poiPreferenceScreenBundleKey";

	/**
	 * One slot per enum constant, indexed by ordinal(); it must stay the same length as
	 * POI_OPTION.values() for the loops below.
	 */
	private boolean[]						POIOptions	= new boolean[POI_OPTION.values().length];

	@Override
	protected void setupXMLResources()
	{
		addPreferencesFromResource(R.xml.settings_poi_preference);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		bundle.putBooleanArray(BUNDLE_KEY, this.POIOptions);
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle)
	{
		// Replaces the array wholesale, so the restored slots follow the enum order in effect when
		// it was saved.
		this.POIOptions = bundle.getBooleanArray(BUNDLE_KEY);
	}

	@Override
	protected void onOrientationChanged()
	{
		for (POI_OPTION option : POI_OPTION.values())
		{
			// Pushes the pending, possibly unsaved, state into each checkbox.
			boolean checkState = this.POIOptions[option.ordinal()];
			CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(getString(option.preferenceKeyResourceID));
			checkBox.getCheckBox().setChecked(checkState);
		}

	}

	@Override
	protected void init()
	{

		setupKeyReference(R.string.preference_key_poi_atm, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleCheckState(POI_OPTION.BANK_ATM);
			}
		});

		setupKeyReference(R.string.preference_key_poi_gas, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleCheckState(POI_OPTION.GAS_STATION);
			}
		});

		setupKeyReference(R.string.preference_key_poi_parking, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleCheckState(POI_OPTION.PARKING);
			}
		});

		setupKeyReference(R.string.preference_key_poi_restaurants, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleCheckState(POI_OPTION.RESTAURANTS);
			}
		});

		setupKeyReference(R.string.preference_key_poi_police, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleCheckState(POI_OPTION.POLICE_STATION);
			}
		});

		setupKeyReference(R.string.preference_key_poi_fire, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleCheckState(POI_OPTION.FIRE_STATION);
			}
		});

		setupKeyReference(R.string.preference_key_poi_coffee, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleCheckState(POI_OPTION.COFFEE);
			}
		});

		loadPOISettings();
	}

	@Override
	protected void setupBottomBar()
	{
		setNegativeAction(getString(R.string.preference_cancel), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				POIPreferenceScreen.this.onBackPressed();
			}
		});

		setPositiveAction(getString(R.string.preference_save), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				savePOISettings();
				POIPreferenceScreen.this.returnToMapScreen();
			}
		});
	}

	private void savePOISettings()
	{
		for (POI_OPTION option : POI_OPTION.values())
		{
			// One commit per category, in enum order; a key never written later reads as false in
			// loadPOISettings.
			this.sharedPreferences.edit().putBoolean(option.saveKey, POIOptions[option.ordinal()]).commit();
		}
	}

	private void loadPOISettings()
	{
		for (POI_OPTION option : POI_OPTION.values())
		{
			// Categories with nothing stored start unchecked.
			boolean checkState = this.sharedPreferences.getBoolean(option.saveKey, false);
			POIOptions[option.ordinal()] = checkState;
			CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(getString(option.preferenceKeyResourceID));
			checkBox.getCheckBox().setChecked(checkState);
		}
	}

	private void toggleCheckState(POI_OPTION buttonID)
	{
		// Flips the stored flag without reading the checkbox, so the two stay in step only while
		// each click changes the box once, starting from the state loadPOISettings set.
		if (POIOptions[buttonID.ordinal()] == true)
		{
			POIOptions[buttonID.ordinal()] = false;
		}
		else
		{
			POIOptions[buttonID.ordinal()] = true;
		}
	}

	@Override
	protected String getClassName()
	{
		return CLASS_NAME;
	}
}
