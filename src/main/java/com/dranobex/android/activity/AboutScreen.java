package com.dranobex.android.activity;

import com.dranobex.android.Defaults;
import com.dranobex.android.R;

/**
 * About the app and its version.
 */
public class AboutScreen extends InfoScreen
{
	@Override
	protected String getPageText()
	{
		return getString(R.string.about_text, Defaults.VERSION);
	}
}
