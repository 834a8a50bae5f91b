package com.dranobex.android.activity.preference.component;

import android.view.View;

/**
 * A preference row that runs a View.OnClickListener when it is clicked anywhere.
 */
public interface PreferenceController
{
	void setClickListener(View.OnClickListener listener);
}
