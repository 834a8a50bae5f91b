/*
 * Stand-in for the crash-upload library (com.mob4hire.android.tools), which no registry serves:
 * posts the tag and the stack trace of an uncaught exception to the upload URL, then hands the
 * exception on to the handler that was installed before.
 */
package com.mob4hire.android.tools;

import android.content.Context;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import com.dranobex.android.Defaults;

public class RemoteExceptionLogger implements Thread.UncaughtExceptionHandler
{
	private final String tag;
	private final String uploadUrl;
	private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

	public RemoteExceptionLogger(Context context, String tag, String uploadUrl)
	{
		this.tag = tag;
		this.uploadUrl = uploadUrl;
	}

	public void uncaughtException(Thread thread, Throwable e)
	{
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(Defaults.serverUrl(uploadUrl)).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(("tag=" + URLEncoder.encode(tag, "UTF-8") + "&trace=" + URLEncoder.encode(trace.toString(), "UTF-8")).getBytes("UTF-8"));
			out.close();
			c.getResponseCode();
			c.disconnect();
		}
		catch (Exception ignored)
		{
		}
		if (previous != null)
			previous.uncaughtException(thread, e);
	}
}
