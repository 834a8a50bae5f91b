package com.dranobex.android.app;

/**
 * Logging of the application over android.util.Log.
 */
public class Log
{
	public static void v(String tag, String msg)
	{
		android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg)
	{
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg)
	{
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg)
	{
		android.util.Log.e(tag, String.valueOf(msg));
	}

	/** No log server is configured, so the log stays on the device. */
	public static void sendToServer()
	{
		i("Log", "No log upload server configured");
	}

	/** No log server is configured, so the HTTP log stays on the device. */
	public static void sendHttpLogToServer()
	{
		i("Log", "No HTTP log upload server configured");
	}
}
