package com.dranobex.android.controller;

import android.os.Bundle;
import android.os.Handler;

import com.dranobex.android.R;

/**
 * Shows the splash picture for a moment and closes; MainController then tries the stored login.
 */
public class SplashController extends Controller
{
	private static final int SPLASH_TIME = 2000;

	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_page);
		mHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				finish();
			}
		}, SPLASH_TIME);
	}
}
