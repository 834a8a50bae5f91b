package com.dranobex.android.activity.preference;

import android.app.Application;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.app.SoundThemeManager;

/**
 * Hands the program's singletons to the preference screens that inject them. Named in
 * res/values/strings_prefs.xml (roboguice_modules).
 */
public class PreferenceModule extends AbstractModule
{
	@Override
	protected void configure()
	{
	}

	@Provides
	SessionManager provideSessionManager(Application application)
	{
		return SessionManager.initialize(application);
	}

	@Provides
	SoundThemeManager provideSoundThemeManager(Application application)
	{
		return SoundThemeManager.getInstance(application);
	}
}
