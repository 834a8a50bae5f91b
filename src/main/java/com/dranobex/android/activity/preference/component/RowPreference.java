package com.dranobex.android.activity.preference.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * The row the preference components share: icon, title, subtitle and an optional check widget.
 * The widget belongs to the preference and moves into whichever row view is bound, so its state
 * can be read and set before the list is shown. A click on the row toggles the widget and then
 * runs the click listener; a click on the icon runs the icon listener.
 */
abstract class RowPreference extends Preference implements PreferenceController
{
	private final CompoundButton widget;
	private View.OnClickListener clickListener;
	private View.OnClickListener iconClickListener;
	private int iconSide;

	RowPreference(Context context, AttributeSet attrs, CompoundButton widget)
	{
		super(context, attrs);
		this.widget = widget;
		if (widget != null)
		{
			widget.setClickable(false);
			widget.setFocusable(false);
		}
	}

	CompoundButton getWidget()
	{
		return widget;
	}

	public void setup(Drawable icon, String title, String subTitle, String key)
	{
		setIcon(icon);
		setTitle(title);
		setSummary(subTitle);
		setKey(key);
	}

	public void setClickListener(View.OnClickListener listener)
	{
		clickListener = listener;
	}

	public void setIconClickListener(View.OnClickListener listener)
	{
		iconClickListener = listener;
	}

	/**
	 * A side of 0 keeps the drawable's own size.
	 */
	public void updateIcon(Drawable icon, int sidePx)
	{
		iconSide = sidePx;
		setIcon(icon);
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

		ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		if (widget != null && frame != null)
		{
			if (widget.getParent() != null)
			{
				((ViewGroup) widget.getParent()).removeView(widget);
			}
			frame.removeAllViews();
			frame.addView(widget);
			frame.setVisibility(View.VISIBLE);
		}

		View icon = view.findViewById(android.R.id.icon);
		if (icon != null && iconSide > 0)
		{
			icon.getLayoutParams().width = iconSide;
			icon.getLayoutParams().height = iconSide;
		}
		if (icon != null && iconClickListener != null)
		{
			icon.setOnClickListener(iconClickListener);
		}

		if (clickListener != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (widget != null)
					{
						widget.toggle();
					}
					clickListener.onClick(v);
				}
			});
		}
	}
}
