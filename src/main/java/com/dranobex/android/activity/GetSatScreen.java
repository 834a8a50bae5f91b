package com.dranobex.android.activity;

import com.dranobex.android.R;

/**
 * The online support page: how to reach support.
 */
public class GetSatScreen extends InfoScreen
{
	@Override
	protected String getPageText()
	{
		return getString(R.string.support_text);
	}
}
