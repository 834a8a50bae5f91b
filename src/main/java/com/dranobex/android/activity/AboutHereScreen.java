package com.dranobex.android.activity;

import com.dranobex.android.R;

/**
 * About the map data supplier.
 */
public class AboutHereScreen extends InfoScreen
{
	@Override
	protected String getPageText()
	{
		return getString(R.string.about_here_text);
	}
}
