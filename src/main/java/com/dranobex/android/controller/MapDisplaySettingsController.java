/*
 * Loads the saved map type and overlay switches into the radio buttons and check boxes, and writes
 * them back from the views. Saving happens both from Back and from `onPause`, so leaving the
 * screen any way keeps the choices.
 */
package com.dranobex.android.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.dranobex.android.R;

/**
 * Map display settings: the map type is kept under MAPDISPLAY in "DranobexSettings" (1 map,
 * 2 satellite, 3 traffic) and what the map shows in "DranobexMapSettings". Saved whenever the
 * screen pauses.
 */
public class MapDisplaySettingsController extends Controller
{
	/** Radio buttons of map types 1, 2 and 3. */
	private static final int[] MAP_TYPES = { R.id.rdMapTypeMap, R.id.rdMapTypeSatellite, R.id.rdMapTypeTraffic };

	/**
	 * Pairs by index with `MAP_ITEM_CHECKS`: key i is stored from check box i, so both arrays must
	 * keep the same length and order.
	 */
	private static final String[] MAP_ITEMS = { "MAPDISPLAYTRAFFIC", "MAPDISPLAYTRAPS", "MAPDISPLAYTRIPS",
			"MAPDISPLAYROUTES", "MAPDISPLAYSEARCH", "MAPDISPLAYPATROL" };

	private static final int[] MAP_ITEM_CHECKS = { R.id.chkMapTraffic, R.id.chkMapTraps, R.id.chkMapTrips,
			R.id.chkMapRoutes, R.id.chkMapSearch, R.id.chkMapPatrol };

	private SharedPreferences settings;
	private SharedPreferences mapSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		settings = getSharedPreferences("DranobexSettings", MODE_PRIVATE);
		mapSettings = getSharedPreferences("DranobexMapSettings", MODE_PRIVATE);
		// The stored type must lie in 1..3, since it is used minus one as an index. The default 3
		// selects index 2, the traffic button.
		setContentView(R.layout.map_display_settings_page);

		((RadioButton) findViewById(MAP_TYPES[settings.getInt("MAPDISPLAY", 3) - 1])).setChecked(true);
		// A switch never saved defaults to checked.
		for (int i = 0; i < MAP_ITEMS.length; i++)
		{
			((CheckBox) findViewById(MAP_ITEM_CHECKS[i])).setChecked(mapSettings.getBoolean(MAP_ITEMS[i], true));
		}

		Button back = (Button) findViewById(R.id.btnBack);
		back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent mIntent = new Intent();
				mIntent.putExtra("NextScreen", 2);
				mIntent.putExtra("PreviousScreen", 7);
				// Saves before finishing, because the result is set before `onPause` runs.
				savePreferences();
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
	}

	@Override
	protected void onPause()
	{
		// Covers leaving by the system Back or Home, where the Back button handler does not run.
		savePreferences();
		super.onPause();
	}

	private void savePreferences()
	{
		SharedPreferences.Editor editor = settings.edit();
		// Stores the 1-based position of the checked button, for example satellite at index 1
		// stores 2. If none is checked, `MAPDISPLAY` keeps its old value.
		for (int i = 0; i < MAP_TYPES.length; i++)
		{
			if (((RadioButton) findViewById(MAP_TYPES[i])).isChecked())
			{
				editor.putInt("MAPDISPLAY", i + 1);
			}
		}
		// `commit` writes synchronously before the map prefs are written.
		editor.commit();

		SharedPreferences.Editor mapEditor = mapSettings.edit();
		for (int i = 0; i < MAP_ITEMS.length; i++)
		{
			mapEditor.putBoolean(MAP_ITEMS[i], ((CheckBox) findViewById(MAP_ITEM_CHECKS[i])).isChecked());
		}
		mapEditor.commit();
	}
}
