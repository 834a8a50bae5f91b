package com.dranobex.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dranobex.android.app.GPSManager;
import com.dranobex.android.model.Trap;

/**
 * The alerting service: while it runs, every GPS fix is checked for traps nearby
 * (DranobexInlineService). Its static methods are called from the app's own process.
 */
public class DranobexService extends Service
{
	private static DranobexInlineService inline;
	static volatile boolean background;

	@Override
	public void onCreate()
	{
		super.onCreate();
		inline = new DranobexInlineService(this);
		GPSManager.getInstance().addListener(inline);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && intent.hasExtra("com.dranobex.android.HOME_KEY_PRESSED"))
			setBackground(intent.getBooleanExtra("com.dranobex.android.HOME_KEY_PRESSED", false));
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		GPSManager.getInstance().removeListener(inline);
		inline = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/** In the background no screen shows speed and alert area, so only trap alerts are sent. */
	public static void setBackground(boolean inBackground)
	{
		background = inBackground;
	}

	/** Checks the traps again at the last fix, e.g. when new traps arrived. */
	public static void forceTrapUpdate()
	{
		DranobexInlineService s = inline;
		if (s != null)
			s.forceTrapUpdate();
	}

	/** @return how the trap was notified, null when it was not */
	public static DranobexInlineService.TrapNotified hasTrapBeenSent(Trap trap)
	{
		DranobexInlineService s = inline;
		return s == null ? null : s.hasTrapBeenSent(trap);
	}

	public static void acknowledgePopup(Trap trap)
	{
		DranobexInlineService s = inline;
		if (s != null)
			s.acknowledgePopup(trap);
	}
}
