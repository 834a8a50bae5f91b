package com.dranobex.android.activity.preference.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A row with a radio button: clicking the row checks it. Unchecking the others is the screen's
 * work.
 */
public class RadioButtonPreference extends RowPreference
{
	public RadioButtonPreference(Context context)
	{
		this(context, null);
	}

	public RadioButtonPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs, new RadioButton(context));
	}

	public RadioButton getRadioButton()
	{
		return (RadioButton) getWidget();
	}
}
