/*
 * Drives the sound theme screens against a local DranobexServer in one scripted scenario: the
 * theme list is fetched, the third listed theme is downloaded, chosen as current and then played.
 * Before each test the server starts, its base URL goes under Defaults.SERVER_PROPERTY, the demo
 * user is persisted and the SoundThemeManager singleton is dropped, so getInstance builds a fresh
 * manager. Dropping the singleton again mid-test checks that the chosen theme and its loaded state
 * outlive the manager instance.
 */
package com.dranobex.android.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.app.SoundThemeManager;
import com.dranobex.android.model.SoundTheme;
import com.dranobex.android.model.User;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.DranobexServer;

@RunWith(RobolectricTestRunner.class)
public class SoundThemesTest
{
	private DranobexServer server;

	@Before
	public void start() throws Exception
	{
		server = new DranobexServer(0);
		server.start();
		System.setProperty(Defaults.SERVER_PROPERTY, server.getBaseUrl());
		SessionManager.initialize(RuntimeEnvironment.getApplication()).persistUser(new User("demo", "demo123"));
		newStart();
	}

	/** Drops the theme manager, as a new start of the app does (or one left by an earlier test). */
	private static void newStart() throws Exception
	{
		// Clears the static field named instance by reflection, so the next getInstance call has
		// to build a new manager.
		Field instance = SoundThemeManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stop()
	{
		server.stop();
		System.clearProperty(Defaults.SERVER_PROPERTY);
	}

	private static void await(Callable<Boolean> done) throws Exception
	{
		// Polls up to 250 times with 20 ms sleeps, about 5 seconds, idling the main looper after
		// each sleep so posted callbacks run; the final assertTrue turns a timeout into a failure.
		for (int i = 0; i < 250 && !done.call(); i++)
		{
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.call());
	}

	@Test
	public void themeIsListedDownloadedChosenAndPreviewed() throws Exception
	{
		final SoundThemeManager sm = SoundThemeManager.getInstance(RuntimeEnvironment.getApplication());
		sm.retrieveThemeList();
		ActivityController<SoundThemeController> list = Robolectric.buildActivity(SoundThemeController.class).setup();
		final ViewGroup rows = list.get().findViewById(R.id.layoutWrapper);
		await(() -> rows.getChildCount() == 3);
		View row = rows.getChildAt(2);
		assertEquals("Sirens", ((TextView) row.findViewById(R.id.txtThemeName)).getText().toString());
		final SoundTheme theme = sm.getTheme(2);

		// On a theme that isn't loaded yet, the detail button starts the download; the wait needs
		// both the loaded state and the now visible delete button.
		row.findViewById(R.id.btnThemeDetail).performClick();
		final View delete = row.findViewById(R.id.btnThemeDelete);
		await(() -> theme.getState() == SoundTheme.State.loaded && delete.getVisibility() == View.VISIBLE);
		File lp = RuntimeEnvironment.getApplication().getFileStreamPath(theme.getFileName(0));
		assertTrue(lp.length() > 44);
		row.findViewById(R.id.layoutTheme).performClick();
		assertSame(theme, sm.getCurrentTheme());

		// Once the theme is loaded, the same button finishes the list with a result carrying
		// NextScreen 20 and the theme id used for playback below.
		row.findViewById(R.id.btnThemeDetail).performClick();
		Intent result = shadowOf(list.get()).getResultIntent();
		assertEquals(20, result.getIntExtra("NextScreen", -1));
		list.pause().stop().destroy();
		// The map loads the list again on its next start: the left screen shows nothing more.
		final ArrayList<SoundTheme> shown = sm.getSoundThemes();
		sm.retrieveThemeList();
		// Compares references, so the wait ends once retrieveThemeList has put a new list object
		// in place, not when the old list's contents change.
		await(() -> sm.getSoundThemes() != shown);
		ShadowLooper.idleMainLooper();
		assertEquals(3, rows.getChildCount());

		newStart();
		final SoundThemeManager restarted = SoundThemeManager.getInstance(RuntimeEnvironment.getApplication());
		restarted.retrieveThemeList();
		// The fresh manager starts without in-memory state, so current theme id 2 and its loaded
		// state must come from what the first manager stored.
		await(() -> restarted.getCurrentTheme() != null);
		assertEquals(2, restarted.getCurrentTheme().getId());
		assertEquals(SoundTheme.State.loaded, restarted.getCurrentTheme().getState());

		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every data source gets a 100 ms duration and no preparation delay, letting shadow
		// players prepare and reach STARTED.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Activity play = Robolectric.buildActivity(SoundThemePlaybackController.class,
				new Intent().putExtra("themeid", result.getIntExtra("themeid", -1))).setup().get();
		play.findViewById(R.id.btnPlayLP).performClick();
		await(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// Playback has to use the downloaded local file, not a remote source.
		assertEquals(DataSource.toDataSource(lp.getPath()), players.get(0).getDataSource());

		restarted.deleteLocalFiles(restarted.getCurrentTheme());
		assertFalse(lp.exists());
	}
}
