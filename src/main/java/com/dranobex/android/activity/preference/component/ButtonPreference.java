package com.dranobex.android.activity.preference.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A row that acts as a button: clicking it runs its click listener.
 */
public class ButtonPreference extends RowPreference
{
	public ButtonPreference(Context context)
	{
		this(context, null);
	}

	public ButtonPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs, null);
	}
}
