/*
 * Lets the user choose which trap types raise alerts, with one checkbox per type. setupPreferences
 * builds a TrapAlertSetting for each type, sorts them by type ID and gives each an index into the
 * boolean array alertOptions. That array holds the working choices: taps flip entries, the clear
 * button zeroes all of them, and onOrientationChanged copies them back onto the checkboxes on each
 * resume. Initial values come from shared preferences, falling back to each type's alertable flag.
 * Only the save button writes them back, to shared preferences and through the trap type DAO, and
 * then closes the screen; cancel goes back without writing.
 */
package com.dranobex.android.activity.preference;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.inject.Inject;
import com.dranobex.android.R;
import com.dranobex.android.activity.preference.component.CheckBoxPreference;
import com.dranobex.android.manager.BitmapCacheManager;
import com.dranobex.android.manager.TrapManager;
import com.dranobex.android.model.ImageResource;
import com.dranobex.android.model.TrapType;
import com.dranobex.android.model.dao.ImageResourceDAO;
import com.dranobex.android.model.dao.TrapTypeDAO;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrapAlertNotificationPreferenceScreen extends PreferenceScreen
{
	private static final String SETTINGS_BOOLEAN_BUNDLE_KEY 		= "trapAlertNotificationSettingsBundleKey";
	private static final String SETTINGS_ARRAY_BUNDLE_KEY 			= "trapAlertNotificationArrayBundleKey";
	private static final String CLASS_NAME							= "Alerts";
	/**
	 * Icon side as a fraction of the portrait width.
	 */
	private static final double ICON_SIZE_SCREEN_PERCENTAGE			= 0.15;

	/**
	 * Indexed by TrapAlertSetting.index. It has the same length as alertSettings once
	 * setupPreferences has run.
	 */
	private boolean[] alertOptions;

	private ArrayList<TrapAlertSetting> alertSettings = new ArrayList<TrapAlertSetting>();

	@Inject
	TrapManager trapManager;
	@Inject
	TrapTypeDAO trapTypeDAO;
	@Inject
	ImageResourceDAO imageResourceDao;
	@Inject
	BitmapCacheManager bitmapCacheManager;

	private List<TrapType> trapTypes;

	@Override
	protected void setupXMLResources()
	{
		addPreferencesFromResource(R.xml.settings_trap_alert_notification_preference);
	}

	@Override
	protected void init()
	{
		// This routes through the base key table to the clear-button preference's controller.
		setupKeyReference(R.string.trap_alert_notification_clear_button_key, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				clearAllNotificationSettings();
			}
		});

		//Only set up the preferences when no alert settings are present yet
		if (alertSettings.size() == 0)
		{
			setupPreferences();
		}
	}

	private void setupPreferences()
	{
		findPreference(getString(R.string.trap_alert_notification_category_key)).setShouldDisableView(true);

		//Save trap type ID and alert key
		trapTypes = trapManager.getSortedTrapTypes();

		for (TrapType trapType : trapTypes)
		{
			//Build the key by removing spaces and lowercasing the name
			String key = "alertNotification" + trapType.getUnlocalizedName().replaceAll(" ", "").toLowerCase() + "Key";

			// The icon comes from the type's first level, so each type needs at least one level
			// and a matching image resource.
			String trapTypeIcon = trapType.getLevels().get(0).getIcon();
			ImageResource imageResource = imageResourceDao.findByKey(trapTypeIcon);

			TrapAlertSetting setting = new TrapAlertSetting(trapType.getName(), key, trapType.getId(), imageResource.getKey());
			alertSettings.add(setting);
		}

		// The array is sized after every setting is collected, so each index assigned below is in
		// range.
		alertOptions = new boolean[alertSettings.size()];

		// Sorting happens before indexes are assigned, so indexes follow ascending type ID. For
		// example, IDs 5, 2 and 9 get indexes 1, 0 and 2.
		Collections.sort(alertSettings, new PriorityTrapTypeComparator());

		int index = 0;
		
		//Setup the key references for the preferences
		for (final TrapAlertSetting setting : alertSettings)
		{
			setting.index = index;

			// The setting's icon is not set yet at this point; setupIcons replaces it after every
			// checkbox exists.
			addPreference(setting.trapTypeName, "", new BitmapDrawable(setting.icon), setting.saveKey, getString(R.string.trap_alert_notification_category_key), PREFERENCE_TYPE.CHECK_BOX);

			// The final loop variable binds each listener to its own setting, so a tap flips only
			// that entry in alertOptions.
			setupKeyReference(setting.saveKey, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					toggleCheckState(setting);
				}
			});
			
			index++;
			
		}

		// Icons and saved values are applied only after every preference has been added, since
		// both look the checkboxes up by key.
		setupIcons();
		
		loadAlertSettings();
	}

	private void setupIcons()
	{
		for (final TrapAlertSetting setting : alertSettings)
		{
			ImageResource imageResource = imageResourceDao.findByKey(setting.iconKey);

			Drawable drawable = bitmapCacheManager.getDrawableFromSvg(imageResource);

			// If no SVG drawable is found, the cached bitmap is used. The callback sets the icon
			// again when the bitmap arrives later, and an invalid key leaves the checkbox's
			// current icon.
			if (drawable == null)
			{
				try
				{
					Bitmap bitmap = bitmapCacheManager.getBitmapFromImageResource(setting.iconKey, new BitmapCacheManager.BitmapLoadedListener()
					{
						@Override
						public void onBitmapLoaded(Bitmap bitmap)
						{
							((CheckBoxPreference) findPreference(setting.saveKey)).updateIcon(new BitmapDrawable(bitmap), 0);
							setting.icon = bitmap;
						}
					});

					((CheckBoxPreference) findPreference(setting.saveKey)).updateIcon(new BitmapDrawable(bitmap), 0);
				}
				catch (BitmapCacheManager.InvalidResourceKeyException e)
				{
				}

			}
			else
			{

				DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
				
				int sideLength = 0;

				int portraitPixels = 0;

				// In landscape the height is the short side, so both branches measure the same
				// edge. For example, a width of 1080 px gives (int)(1080 * 0.15) = 162 px.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					portraitPixels = displayMetrics.heightPixels;
				}
				else
				{
					portraitPixels = displayMetrics.widthPixels;
				}

				sideLength = (int) (portraitPixels * ICON_SIZE_SCREEN_PERCENTAGE);

				((CheckBoxPreference) findPreference(setting.saveKey)).updateIcon(drawable, sideLength);

			}

		}

	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		bundle.putBooleanArray(SETTINGS_BOOLEAN_BUNDLE_KEY, alertOptions);
		// Settings go through their custom writeObject, so the bitmap icon is not stored and
		// restored settings have a null icon.
		bundle.putSerializable(SETTINGS_ARRAY_BUNDLE_KEY, alertSettings);
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle)
	{
		alertOptions = bundle.getBooleanArray(SETTINGS_BOOLEAN_BUNDLE_KEY);
		alertSettings = (ArrayList<TrapAlertSetting>) bundle.getSerializable(SETTINGS_ARRAY_BUNDLE_KEY);
	}

	/**
	 * Cancel only goes back, so unsaved toggles are lost. Save persists the toggles and then
	 * finishes the screen.
	 */
	protected void setupBottomBar()
	{
		setNegativeAction(getString(R.string.preference_cancel), new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		setPositiveAction(getString(R.string.preference_save), new View.OnClickListener()
		{
			public void onClick(View v)
			{
				saveAlertSettings();
				returnToMapScreen();
			}
		});
	}

	@Override
	protected void onOrientationChanged()
	{
		for (TrapAlertSetting option : alertSettings)
		{
			// alertOptions is the source of truth, so the checkboxes show the in-memory choices
			// rather than stored values.
			boolean checked = alertOptions[option.index];
			CheckBoxPreference preference = (CheckBoxPreference) findPreference(option.saveKey);

			preference.getCheckBox().setChecked(checked);
		}
	}

	private void saveAlertSettings()
	{

		for (TrapAlertSetting option : alertSettings)
		{
			// commit writes each option synchronously before the matching trap type is updated.
			sharedPreferences.edit().putBoolean(option.saveKey, alertOptions[option.index]).commit();

			// This is a linear search for the type with this ID; it stops at the first match, and
			// options with no matching type update only shared preferences.
			for (TrapType type : trapTypes)
			{
				if (type.getId() == option.trapTypeID)
				{
					type.setAlertable(alertOptions[option.index]);
					trapTypeDAO.save(type);
					break;
				}
			}
		}
	}

	private void loadAlertSettings()
	{
		for (TrapAlertSetting option : alertSettings)
		{
			// An unsaved key falls back to the type's current alertable flag.
			boolean checked = sharedPreferences.getBoolean(option.saveKey, trapManager.getTrapType(option.trapTypeID).isAlertable());

			alertOptions[option.index] = checked;

			CheckBoxPreference preference = (CheckBoxPreference) findPreference(option.saveKey);

			preference.getCheckBox().setChecked(checked);
		}
	}

	/**
	 * Only the in-memory value flips; the checkbox widget is not touched here.
	 */
	private void toggleCheckState(TrapAlertSetting option)
	{
		if (alertOptions[option.index])
		{
			alertOptions[option.index] = false;
		}
		else
		{
			alertOptions[option.index] = true;
		}
	}

	@Override
	protected String getClassName()
	{
		return CLASS_NAME;
	}

	/**
	 * Unchecks everything in memory and on screen; nothing is stored until save.
	 */
	private void clearAllNotificationSettings()
	{
		for (TrapAlertSetting option : alertSettings)
		{
			alertOptions[option.index] = false;

			CheckBoxPreference preference = (CheckBoxPreference) findPreference(option.saveKey);

			preference.getCheckBox().setChecked(false);
		}
	}

	private class PriorityTrapTypeComparator implements Comparator<TrapAlertSetting>
	{

		public PriorityTrapTypeComparator()
		{
		}

		@Override
		public int compare(TrapAlertSetting t1, TrapAlertSetting t2)
		{
			int cat1 = t1.trapTypeID;
			int cat2 = t2.trapTypeID;

			// Comparing instead of subtracting the IDs avoids integer overflow for IDs far apart.
			return cat1 < cat2 ? -1 : cat1 == cat2 ? 0 : 1;
		}

	}

	/**
	 * One trap type's checkbox: its preference key, type ID, display name and icon key, plus
	 * index, its slot in alertOptions.
	 */
	private static class TrapAlertSetting implements Serializable
	{
		int trapTypeID;
		@Inject
		transient BitmapCacheManager bitmapCacheManager;
		String saveKey;
		int index;
		String trapTypeName;
		transient Bitmap icon;
		String iconKey;

		TrapAlertSetting(String trapTypeName, String saveKey, int trapTypeID, String iconKey)
		{
			this.trapTypeID = trapTypeID;
			this.saveKey = saveKey;
			this.trapTypeName = trapTypeName;
			this.iconKey = iconKey;
		}

		/**
		 * Writes five fields in a fixed order that readObject must match; the transient icon and
		 * cache manager are skipped.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException
		{
			out.writeObject(saveKey);
			out.writeInt(trapTypeID);
			out.writeObject(trapTypeName);
			out.writeInt(index);
			out.writeObject(iconKey);
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, BitmapCacheManager.InvalidResourceKeyException
		{
			saveKey = (String) in.readObject();
			trapTypeID = in.readInt();
			trapTypeName = (String) in.readObject();
			index = in.readInt();
			iconKey = (String) in.readObject();
		}
	}
}
