package com.dranobex.android.activity.preference.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A row with a check box: clicking the row toggles it.
 */
public class CheckBoxPreference extends RowPreference
{
	public CheckBoxPreference(Context context)
	{
		this(context, null);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs, new CheckBox(context));
	}

	public CheckBox getCheckBox()
	{
		return (CheckBox) getWidget();
	}
}
