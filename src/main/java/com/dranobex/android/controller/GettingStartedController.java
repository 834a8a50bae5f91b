/*
 * Shows the getting-started page and, on continue, finishes with `RESULT_OK` and screen extras
 * that the calling activity reads.
 */
package com.dranobex.android.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dranobex.android.R;

/**
 * Welcome shown after a login; continuing goes on to the map.
 */
public class GettingStartedController extends Controller
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getting_started_page);

		Button next = (Button) findViewById(R.id.btnGettingStartedContinue);
		next.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent mIntent = new Intent();
				// The caller receives `NextScreen` 2 and `PreviousScreen` 21 in the result intent.
				mIntent.putExtra("NextScreen", 2);
				mIntent.putExtra("PreviousScreen", 21);
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
	}
}
