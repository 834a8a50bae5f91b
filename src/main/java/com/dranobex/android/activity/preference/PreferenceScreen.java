/*
 * Base activity for preference screens: it loads a subclass's preference XML, adds a bottom bar
 * with two optional buttons, and routes preference clicks through a key-to-action table. onCreate
 * calls the subclass hooks in a fixed order: setupXMLResources, then internalSetup builds the
 * table and shared click listener, then init registers keys, then setupBottomBar. Each resume
 * applies the stored orientation, calls onOrientationChanged and tells DranobexService the screen
 * is in the foreground. Each pause reports background unless back was pressed. Start and stop open
 * and close an analytics session and send a screen-change event.
 */
package com.dranobex.android.activity.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.dranobex.android.R;
import com.dranobex.android.activity.preference.component.ButtonPreference;
import com.dranobex.android.activity.preference.component.CheckBoxPreference;
import com.dranobex.android.activity.preference.component.IconPreference;
import com.dranobex.android.activity.preference.component.PreferenceController;
import com.dranobex.android.activity.preference.component.RadioButtonPreference;
import com.dranobex.android.manager.FlurryManager;
import com.dranobex.android.manager.TrapManager;
import com.dranobex.android.manager.flurry.FLURRY_EVENT_NAME;
import com.dranobex.android.manager.flurry.FLURRY_PARAMETER_NAME;
import com.dranobex.android.manager.flurry.FlurryEvent;
import com.dranobex.android.service.DranobexService;

import java.util.ArrayList;

import roboguice.activity.RoboPreferenceActivity;

public abstract class PreferenceScreen extends RoboPreferenceActivity
{
	/**
	 * Entries in registration order, appended by setupKeyReference; duplicates are kept and the
	 * click listener walks them in order.
	 */
	protected ArrayList<KeyReference> keyReferences;
	/**
	 * One shared listener, created in internalSetup and attached to every preference passed to
	 * setupKeyReference.
	 */
	protected Preference.OnPreferenceClickListener listener;

	private LinearLayout layout;
	private Button negativeButton;
	private Button positiveButton;

	@Inject
	SharedPreferences sharedPreferences;
	@Inject
	TrapManager trapManager;

	/**
	 * Set by onBackPressed and not reset in this class, so later pauses of the same instance send
	 * no background notice.
	 */
	private boolean backPressed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Preferences must be loaded before init, because init and setupKeyReference look them up
		// with findPreference.
		setupXMLResources();
		setContentView(R.layout.screen_preference);

		// The bottom bar views are found before setupBottomBar, which calls setNegativeAction and
		// setPositiveAction on them.
		negativeButton = (Button) findViewById(R.id.preferenceBottomBarNegativeButton);
		positiveButton = (Button) findViewById(R.id.preferenceBottomBarPositiveButton);
		layout = (LinearLayout) findViewById(R.id.preferenceBottomBar);

		// internalSetup must run before init, since init registers keys into keyReferences and
		// attaches the shared listener.
		internalSetup();
		init();
		setupBottomBar();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setScreenOrientation();
		// Runs on every resume, not only after rotation, so subclasses reapply their in-memory
		// state to the widgets here.
		onOrientationChanged();
		
		// Tells DranobexService that this screen is in the foreground again. onPause sends true
		// instead.
		notifyBackgroundTimeout(false);
	}
	
    @Override
    public void onPause()
    {
        super.onPause();
        
        // Leaving through the back button sends no background notice.
        if(!backPressed)
        {
        	notifyBackgroundTimeout(true);
        }
    }
    
	@Override
	public void onStart()
	{
		super.onStart();
		// The session is opened before the screen event is sent, and onStop closes it.
		FlurryManager.startSession(this);
		sendFlurryScreenChangeEvent();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryManager.endSession();
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		backPressed = true;
	}

	protected abstract void init();
	protected abstract void onOrientationChanged();
	protected abstract void setupBottomBar();
	protected abstract void setupXMLResources();
	protected abstract  String getClassName();

	private void internalSetup()
	{
		keyReferences = new ArrayList<KeyReference>();

		// The first entry whose key matches and whose action is non-null handles the click and
		// returns true. Entries with null actions are skipped, so a later duplicate for the same
		// key can still act. With no match the method returns false.
		listener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				String key = preference.getKey();

				for(KeyReference keyReference : keyReferences)
				{
					if(key.equals(keyReference.key))
					{
						if(keyReference.object == null)
						{
							continue;
						}

						// Preference click listeners are called directly; any other non-null
						// action is cast to Class<?> and started as an activity.
						if(keyReference.object instanceof Preference.OnPreferenceClickListener)
						{
							Preference.OnPreferenceClickListener thisListener = (Preference.OnPreferenceClickListener) keyReference.object;
							thisListener.onPreferenceClick(preference);
						}
						else
						{
							launchActivity((Class<?>)keyReference.object);
						}

						return true;
					}
				}

				return false;
			}
		};
	}

	protected void setOnClickListener(String key, Preference.OnPreferenceClickListener listener)
	{
		Preference preference = findPreference(key);
		preference.setOnPreferenceClickListener(listener);
	}

	protected void launchActivity(Class<?> activityClass)
	{
		Intent intent = new Intent(this, activityClass);
		startActivity(intent);
	}

	protected void setNegativeAction(String buttonName, View.OnClickListener listener)
	{
		// A null or empty label or a null listener hides the button. Otherwise the label and
		// listener are set, and visibility is left as it is.
		if (buttonName == null || buttonName.length() <= 0 || listener == null )
		{
			negativeButton.setVisibility(View.GONE);
		}
		else
		{
			negativeButton.setText(buttonName);
			negativeButton.setOnClickListener(listener);
		}
	}

	protected void setPositiveAction(String buttonName, View.OnClickListener listener)
	{
		if (buttonName == null || buttonName.length() <= 0 || listener == null)
		{
			positiveButton.setVisibility(View.GONE);
		}
		else
		{
			positiveButton.setText(buttonName);
			positiveButton.setOnClickListener(listener);
		}

	}

	protected void hideBottomBar()
	{
		layout.setVisibility(View.GONE);
	}

	protected void showBottomBar()
	{
		layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Precondition: the key must already name a loaded or added preference, since the result of
	 * findPreference is used without a null check. View.OnClickListener actions also need the
	 * preference to be a PreferenceController, because of the cast.
	 */
	protected void setupKeyReference(int resourceID, Object action)
	{
		String key = getString(resourceID);

		keyReferences.add(new KeyReference(key, action));
		
		Preference preference = findPreference(key);
		
		preference.setOnPreferenceClickListener(listener);
		
		if(action instanceof View.OnClickListener)
		{
			PreferenceController pc = (PreferenceController) preference;
			pc.setClickListener(((View.OnClickListener) action));
		}
	}

	/**
	 * Same as the resource-ID overload, but takes the key string directly, for example keys of
	 * preferences built at runtime.
	 */
	protected void setupKeyReference(String key, Object action)
	{
		keyReferences.add(new KeyReference(key, action));
		
		Preference preference = findPreference(key);
		
		preference.setOnPreferenceClickListener(listener);
		
		if(action instanceof View.OnClickListener)
		{
			PreferenceController pc = (PreferenceController) preference;
			pc.setClickListener(((View.OnClickListener) action));
		}
	}

	public void setScreenOrientation()
	{
		// Defaults to sensor (auto) when nothing is stored. The stored int is passed straight to
		// setRequestedOrientation.
		int orientation = sharedPreferences.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		setRequestedOrientation(orientation);
	}
	
	/**
	 * Builds a long toast whose view is inflated from toast_layout, with the message in its
	 * toastText view.
	 */
	protected void showToastMessage(String message)
	{
		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate(R.layout.toast_layout,
		                               (ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());

		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Returns null both when the key is not found and when it names a plain preference rather than
	 * a group.
	 */
	protected PreferenceGroup getPreferenceGroup(String key)
	{
		Preference preference = findPreference(key);
		return preference instanceof PreferenceGroup ? (PreferenceGroup) preference : null;
	}
	
	/**
	 * If the category key does not resolve to a group, the preference is not attached anywhere.
	 */
	private void addPreference(Preference preference, String categoryKey)
	{
		PreferenceGroup pg = getPreferenceGroup(categoryKey);

		if(pg != null)
		{
			pg.addPreference(preference);
		}
	}

	/**
	 * This is a no-op when either the category or the preference is missing.
	 */
	protected void removePreference(String key, String categoryKey)
	{
		PreferenceGroup pg = getPreferenceGroup(categoryKey);

		if(pg != null)
		{
			Preference p = findPreference(key);

			if(p != null)
			{
				pg.removePreference(findPreference(key));
			}
		}
	}

	
	/**
	 * Each type builds its own component and calls setup with the same four values. For example,
	 * CHECK_BOX gives a CheckBoxPreference. The preference is returned even if categoryKey names
	 * no group and it was never attached.
	 */
	protected Preference addPreference(String title, String subTitle, Drawable icon, String key, String categoryKey, PREFERENCE_TYPE preferenceType)
	{
		Preference preference;

		switch (preferenceType)
		{
		case ICON:

			preference = new IconPreference(this);
			((IconPreference)preference).setup(icon, title, subTitle, key);
			break;

		case BUTTON:

			preference = new ButtonPreference(this);
			((ButtonPreference)preference).setup(icon, title, subTitle, key);
			break;

		case RADIO_BUTTON:

			preference = new RadioButtonPreference(this);
			((RadioButtonPreference)preference).setup(icon, title, subTitle, key);
			break;

		case CHECK_BOX:

			preference = new CheckBoxPreference(this);
			((CheckBoxPreference)preference).setup(icon, title, subTitle, key);
			break;

		default:
			throw new IllegalArgumentException();
		}

		this.addPreference(preference, categoryKey);

		return preference;
	}
	
	private void sendFlurryScreenChangeEvent()
	{
		// If a subclass returns null, no screen-change event is sent.
		String className = getClassName();

		if(className != null)
		{
			FlurryEvent event = FlurryManager.createEvent(FLURRY_EVENT_NAME.SCREEN_CHANGE);
			event.putParameter(FLURRY_PARAMETER_NAME.SCREEN_NAME, className);
			event.send();
		}
	}
	
	protected void returnToMapScreen()
	{
		finish();
	}
	
    /**
     * Starts DranobexService with a boolean extra: true from onPause and false from onResume.
     */
    private void notifyBackgroundTimeout(boolean isPausing)
    {
		Intent intent = new Intent(this, DranobexService.class);
		intent.putExtra("com.dranobex.android.HOME_KEY_PRESSED", isPausing);
		startService(intent);
    }
	
	enum PREFERENCE_TYPE
	{
		ICON,
		RADIO_BUTTON,
		BUTTON,
		CHECK_BOX,
	}

	/**
	 * Pairs a preference key with its click action, which is a listener, a Class<?> to launch, or
	 * null.
	 */
	protected static class KeyReference
	{
		String key;
		Object object;

		public KeyReference(String key, Object object)
		{
			this.key = key;
			this.object = object;
		}
	}
}
