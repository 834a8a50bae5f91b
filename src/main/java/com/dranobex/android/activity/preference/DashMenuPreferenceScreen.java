/*
 * Main menu screen that maps each menu preference to an action. Most entries open another screen
 * directly. Profile and stats first check for a logged-in user, and quit closes the menu with a
 * result code. The bottom bar is hidden and orientation changes are ignored.
 */
package com.dranobex.android.activity.preference;

import android.content.Intent;
import android.preference.Preference;

import com.google.inject.Inject;
import com.dranobex.android.R;
import com.dranobex.android.activity.AboutHereScreen;
import com.dranobex.android.activity.AboutScreen;
import com.dranobex.android.activity.StatsScreen;
import com.dranobex.android.activity.UserProfileScreen;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.controller.LoginController;
import com.dranobex.android.controller.NearbyTrapsController;

public class DashMenuPreferenceScreen extends PreferenceScreen
{
	private static final String CLASS_NAME = "MainMenu";

	private Intent intent;

	@Inject
	SessionManager sessionManager;

	@Override
	protected void setupXMLResources()
	{
		addPreferencesFromResource(R.xml.dash_menu_preferences);
	}

	@Override
	protected void init()
	{
		hideBottomBar();

		// Two forms are used: a target class for plain navigation, and a click listener where a
		// check or a result code is needed.
		setupKeyReference(R.string.preference_key_dash_settings, SettingsPreferenceScreen.class);

		setupKeyReference(R.string.preference_key_dash_profile, new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				launchUserView(UserProfileScreen.class);
				// Returning true marks the click as handled.
				return true;
			}
		});


		setupKeyReference(R.string.preference_key_dash_stats, new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				launchUserView(StatsScreen.class);
				return true;
			}
		});

		setupKeyReference(R.string.preference_key_dash_nearby_traps, NearbyTrapsController.class);
		setupKeyReference(R.string.preference_key_dash_help, HelpAndFeedbackPreferenceScreen.class);
		setupKeyReference(R.string.preference_key_dash_about, AboutScreen.class);
		setupKeyReference(R.string.preference_key_dash_about_here, AboutHereScreen.class);

		setupKeyReference(R.string.preference_key_dash_quit, new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				// exit result code
				setResult(1001);
				// setResult must come before finish so that the code reaches the screen that
				// started this one.
				finish();
				return true;
			}
		});

	}

	private void launchUserView(Class activityClass)
	{
		// The session must be logged in with a user. Otherwise the login screen opens instead of the
		// requested one.
		if (sessionManager.isLoggedIn() && sessionManager.getUser() != null)
		{
			// The intent field is replaced on each launch, so it holds only the latest one.
			intent = new Intent(this, activityClass);
			this.startActivity(intent);
		}
		else
		{
			// missing data
			intent = new Intent(this, LoginController.class);
			startActivity(intent);
		}
	}

	@Override
	protected void setupBottomBar()
	{
		/* not used */
	}

	@Override
	protected void onOrientationChanged()
	{
		/* ignore */
	}

	@Override
	protected String getClassName()
	{
		return CLASS_NAME;
	}

}
