package com.dranobex.android.activity.preference.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A row with an icon, a title and a subtitle.
 */
public class IconPreference extends RowPreference
{
	public IconPreference(Context context)
	{
		this(context, null);
	}

	public IconPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs, null);
	}
}
