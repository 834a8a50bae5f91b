/*
 * Keeps the list of sound themes the server offers and the one in use. retrieveThemeList posts a
 * request through the ApplicationManager, and the reply comes back to onResponse. That method
 * marks themes whose files are already on disk as loaded, restores the stored choice by id and
 * tells the listener. downloadTheme queues each theme's fetch on the downloads worker, which
 * writes one file per slot into the app's files directory. The listener and the loaded flag are
 * reached only under this instance's lock, while themes and current are volatile and replaced
 * whole.
 */
package com.dranobex.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranobex.android.Defaults;
import com.dranobex.android.PHPDefaults;
import com.dranobex.android.app.message.HttpMessage;
import com.dranobex.android.app.message.Message;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.response.SoundThemeResponse;
import com.dranobex.android.model.SoundTheme;
import com.dranobex.android.parser.SoundThemeParser;
import com.dranobex.android.util.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Keeps the sound themes the server offers, downloads their sounds into the app's files and
 * remembers the theme in use (null: the built-in sounds) across starts.
 */
public class SoundThemeManager implements Callback
{
	private static final String LOGNAME = "SoundThemeManager";
	/**
	 * Preference key holding the chosen theme's id; -1 stands for no theme, as setCurrentTheme
	 * writes -1 for null.
	 */
	private static final String PREF_THEME = "SOUNDTHEME";
	private static SoundThemeManager instance;

	private final Context context;
	private final SharedPreferences prefs;
	private final AsyncWorker downloads = new AsyncWorker(1);
	/**
	 * Only ever replaced by a new list, never changed in place, so a reader sees either the old
	 * list or the new one.
	 */
	private volatile ArrayList<SoundTheme> themes = new ArrayList<SoundTheme>();
	private volatile SoundTheme current;
	private boolean loaded;
	private DataLoadedListener listener;

	private SoundThemeManager(Context context)
	{
		// The singleton keeps the application context, not the caller's, since it lives as long as
		// the process.
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences("DranobexSettings", Context.MODE_PRIVATE);
	}

	public static synchronized SoundThemeManager getInstance(Context context)
	{
		// Only the first caller's context is used; later arguments are ignored.
		if (instance == null)
			instance = new SoundThemeManager(context);
		return instance;
	}

	/** The listener is told at once when the list is already there. */
	public synchronized void setLoadedListener(DataLoadedListener listener)
	{
		this.listener = listener;
		if (loaded && listener != null)
			listener.onDataLoadComplete();
	}

	public void retrieveThemeList()
	{
		// The reply is read by SoundThemeParser and arrives in onResponse, because this object is
		// passed as the callback.
		Message msg = new HttpMessage(0, new SoundThemeParser(), PHPDefaults.PHP_API_SOUNDTHEME,
				XmlWriter.authOnly(SessionManager.getInstance().getUser()));
		try
		{
			ApplicationManager.getInstance().handleAsyncMessage(msg, this);
		}
		catch (UnknownWorkerException e)
		{
			// A failed handoff is only logged, and the listener hears nothing.
			Log.e(LOGNAME, e.getMessage());
		}
	}

	public void onResponse(Message message, Response response)
	{
		// A reply of any other type, including null, counts as a failed load.
		if (!(response instanceof SoundThemeResponse))
		{
			Log.e(LOGNAME, "Theme list not loaded");
			synchronized (this)
			{
				if (listener != null)
					listener.onDataLoadError();
			}
			return;
		}
		ArrayList<SoundTheme> list = ((SoundThemeResponse) response).getThemes();
		// With nothing stored this is -1, which matches a theme only if the server ever gives one
		// that id.
		int chosen = prefs.getInt(PREF_THEME, -1);
		SoundTheme restored = null;
		for (SoundTheme theme : list)
		{
			// A theme whose referenced files all exist is marked loaded without downloading again.
			if (filesPresent(theme))
				theme.setState(SoundTheme.State.loaded);
			if (theme.getId() == chosen)
				restored = theme;
		}
		// The list is published before loaded is set, so a listener called below already sees it.
		themes = list;
		// If the stored id is not in the new list, current keeps its earlier value.
		if (restored != null)
			current = restored;
		synchronized (this)
		{
			loaded = true;
			if (listener != null)
				listener.onDataLoadComplete();
		}
	}

	private boolean filesPresent(SoundTheme theme)
	{
		for (int slot = 0; slot < SoundTheme.AUDIO_IDS.length; slot++)
		{
			// Slots without a URL need no file, so a theme with no URLs at all counts as present.
			if (theme.getSoundReferenceUrl(slot) != null && !file(theme, slot).exists())
				return false;
		}
		return true;
	}

	private File file(SoundTheme theme, int slot)
	{
		// Files lie directly in the app's private files directory, named by the theme's
		// getFileName for the slot.
		return new File(context.getFilesDir(), theme.getFileName(slot));
	}

	public ArrayList<SoundTheme> getSoundThemes()
	{
		return themes;
	}

	public SoundTheme getTheme(int id)
	{
		// Linear search; gives null before the list arrives or for an unknown id.
		for (SoundTheme theme : themes)
		{
			if (theme.getId() == id)
				return theme;
		}
		return null;
	}

	public SoundTheme getCurrentTheme()
	{
		return current;
	}

	public void setCurrentTheme(SoundTheme theme)
	{
		current = theme;
		// commit writes synchronously, so the choice is stored before this returns.
		prefs.edit().putInt(PREF_THEME, theme == null ? -1 : theme.getId()).commit();
	}

	/** Fetches the theme's sounds in the background; a loaded theme is fetched again only when forced. */
	public void downloadTheme(final SoundTheme theme, boolean force)
	{
		if (theme.getState() == SoundTheme.State.loading || (theme.getState() == SoundTheme.State.loaded && !force))
			return;
		// The state changes before the job is queued, so a repeat call made before the job runs
		// returns at the check above.
		theme.setState(SoundTheme.State.loading);
		downloads.enqueueJob(new Runnable()
		{
			public void run()
			{
				try
				{
					for (int slot = 0; slot < SoundTheme.AUDIO_IDS.length; slot++)
					{
						if (theme.getSoundReferenceUrl(slot) != null)
							fetch(theme.getSoundReferenceUrl(slot), file(theme, slot));
					}
					// Loaded is set only after every slot is fetched; the first failure jumps to
					// the catch.
					theme.setState(SoundTheme.State.loaded);
				}
				catch (Exception e)
				{
					Log.e(LOGNAME, "Theme " + theme.getName() + " not downloaded: " + e.getMessage());
					// Removes the files of every slot, including ones already written, and resets
					// the state to empty so a later call can download again.
					deleteLocalFiles(theme);
					synchronized (SoundThemeManager.this)
					{
						if (listener != null)
							listener.onDataLoadError();
					}
				}
			}
		});
	}

	private void fetch(String url, File target) throws Exception
	{
		// Defaults.serverUrl turns the theme's reference into the address that is fetched.
		HttpURLConnection connection = (HttpURLConnection) new URL(Defaults.serverUrl(url)).openConnection();
		try
		{
			// Any status but 200 raises an exception that the download job catches.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int n;
			// Copies in 8192-byte chunks until read returns -1 at the end of the stream.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			out.close();
			in.close();
		}
		finally
		{
			// Runs after success and after failure alike.
			connection.disconnect();
		}
	}

	public void deleteLocalFiles(SoundTheme theme)
	{
		for (int slot = 0; slot < SoundTheme.AUDIO_IDS.length; slot++)
			file(theme, slot).delete();
		theme.setState(SoundTheme.State.empty);
	}
}
