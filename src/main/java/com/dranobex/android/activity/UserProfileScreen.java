package com.dranobex.android.activity;

import com.dranobex.android.R;
import com.dranobex.android.app.SessionManager;

/**
 * The signed-in user's profile. Opened only while the session has a user.
 */
public class UserProfileScreen extends InfoScreen
{
	@Override
	protected String getPageText()
	{
		return getString(R.string.profile_text, SessionManager.getInstance().getUser().getUserName());
	}
}
