package com.dranobex.android.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows one help topic: the layout given by the int extra "helpviewid" under the title given by
 * "helpviewtitle".
 */
public class HelpSectionScreen extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("helpviewtitle"));
		setContentView(getIntent().getIntExtra("helpviewid", 0));
	}
}
