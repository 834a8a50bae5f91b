package com.dranobex.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dranobex.android.R;

/**
 * A page of text under the screen's title; the screens opened from the menus show theirs here.
 */
abstract class InfoScreen extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_info);
		setText(getPageText());
	}

	protected abstract String getPageText();

	protected void setText(String text)
	{
		((TextView) findViewById(R.id.infoText)).setText(text);
	}
}
