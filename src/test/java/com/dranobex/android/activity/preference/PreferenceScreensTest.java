/*
 * Opens each preference screen directly with Robolectric.buildActivity and works against a fresh
 * replacement server for every test. The tests read the entries the screens show, click them as a
 * user would, and then check the intents started, the result codes set, and what a newly opened
 * screen reads back after a save. The helpers find rows by list position, which depends on the
 * tall h2000dp configuration: every row is laid out, so child index equals item position.
 * Background work is awaited by polling with main-looper idling, and singletons are reset by
 * reflection so that state does not carry over between tests.
 */
package com.dranobex.android.activity.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranobex.android.R;
import com.dranobex.android.activity.HelpSectionScreen;
import com.dranobex.android.activity.NpsScreen;
import com.dranobex.android.activity.StatsScreen;
import com.dranobex.android.activity.preference.component.CheckBoxPreference;
import com.dranobex.android.activity.preference.component.RadioButtonPreference;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.app.SoundThemeManager;
import com.dranobex.android.controller.LoginController;
import com.dranobex.android.controller.NearbyTrapsController;
import com.dranobex.android.controller.TutorialController;
import com.dranobex.android.model.User;
import com.dranobex.android.model.provider.TrapTypeProvider;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.DranobexServer;

/**
 * The preference screens as their menus open them, against the replacement server; tall enough
 * that every entry is on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PreferenceScreensTest
{
	/**
	 * A new server is started before each test and stopped after it.
	 */
	private DranobexServer server;

	@Before
	public void setUp() throws Exception
	{
		server = new DranobexServer(0);
		server.start();
		// The property is set before any screen is opened, so the screens built afterwards see
		// this server's URL.
		System.setProperty("dranobex.server", server.getBaseUrl());
		// Sets the private static singleton to null, so a session left by an earlier test in the
		// same JVM is dropped.
		Field instance = SessionManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void tearDown()
	{
		// The property is not cleared here; the next setUp overwrites it.
		server.stop();
	}

	private static <T extends Activity> T open(Class<T> screen)
	{
		// setup takes the screen through create, start, resume and visible. The screens are never
		// destroyed, so several can stay open in one test.
		return Robolectric.buildActivity(screen).setup().get();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		// Polls up to 250 times, 20 ms apart (about five seconds plus idling), and idles the main
		// looper each round so that posted callbacks run. The final assert fails if the condition
		// still does not hold.
		for (int i = 0; i < 250 && !done.call(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/** The keys of the entries shown, in order. */
	private static String entries(PreferenceScreen screen)
	{
		ListView list = screen.getListView();
		StringBuilder keys = new StringBuilder();
		// getChildAt(p) is indexed by position, which holds only because nothing is scrolled off a
		// 2000dp screen.
		for (int p = 0; p < list.getCount(); p++)
		{
			Preference item = (Preference) list.getItemAtPosition(p);
			// Items without a key are skipped, and so are items that have no row view.
			if (item.getKey() != null && list.getChildAt(p) != null)
				keys.append(item.getKey()).append(' ');
		}
		// trim removes the trailing space left by the last append.
		return keys.toString().trim();
	}

	/** Clicks the entry as the user does: its row when the row acts itself, else the list item. */
	private static void click(PreferenceScreen screen, String key)
	{
		ListView list = screen.getListView();
		for (int p = 0; p < list.getCount(); p++)
		{
			if (key.equals(((Preference) list.getItemAtPosition(p)).getKey()))
			{
				// The same assumption applies: the row for position p is child p.
				View row = list.getChildAt(p);
				// performClick returns false when the row has no click listener of its own; the
				// item click is then routed through the list to the preference.
				if (!row.performClick())
					list.performItemClick(row, p, list.getItemIdAtPosition(p));
				// Idling runs work the click posted, such as starting an activity, before the
				// caller checks for it.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no item has this key.
		fail("no entry " + key);
	}

	private static Intent clickAndGetStarted(PreferenceScreen screen, String key)
	{
		click(screen, key);
		// Returns null when the click started nothing; the feedback test relies on this.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static void save(PreferenceScreen screen)
	{
		screen.findViewById(R.id.preferenceBottomBarPositiveButton).performClick();
		// The positive button of the bottom bar is expected to both save and finish the screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void orientationAndMapTypeAreReadByTheNextScreens()
	{
		OrientationPreferenceScreen orientation = open(OrientationPreferenceScreen.class);
		assertEquals("orientationAuto orientationPortrait orientationLandscape", entries(orientation));
		// Auto, then the landscape row's icon once the rows are bound again: landscape is chosen.
		click(orientation, "orientationAuto");
		((BaseAdapter) orientation.getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
		// Idling after notifyDataSetChanged lets the rows rebind before the icon is reached.
		shadowOf(Looper.getMainLooper()).idle();
		// The test relies on child 3 being the landscape row.
		orientation.getListView().getChildAt(3).findViewById(android.R.id.icon).performClick();
		// A tap on the icon only selects; it must not close the screen.
		assertFalse(orientation.isFinishing());
		assertTrue(((RadioButtonPreference) orientation.findPreference("orientationLandscape")).getRadioButton().isChecked());
		click(orientation, "orientationLandscape");
		// Saving with landscape chosen is what the next screen reads.
		save(orientation);

		MapTypePreferenceScreen mapType = open(MapTypePreferenceScreen.class);
		// A newly opened screen asks for the saved landscape orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mapType.getRequestedOrientation());
		assertEquals("mapTypeMap mapTypeSatellite mapTypeTerrain", entries(mapType));
		SettingsPreferenceScreen settings = open(SettingsPreferenceScreen.class);
		// While the map type is still unchanged, Settings lists settingsMapMode.
		assertTrue(entries(settings).contains("settingsMapMode"));

		click(mapType, "mapTypeSatellite");
		save(mapType);
		settings = open(SettingsPreferenceScreen.class);
		// After satellite is saved, a new Settings screen no longer lists settingsMapMode and
		// shows exactly these entries in this order.
		assertEquals("settingsMenu settingsAudio settingsMapDisplay settingsTrapAlerts settingsAlertSensitivity settingsMapOptions settingsMapType settingsOrientation",
				entries(settings));
		assertEquals(MapTypePreferenceScreen.class.getName(), clickAndGetStarted(settings, "settingsMapType").getComponent().getClassName());
	}

	@Test
	public void menuEntriesOpenTheirScreens() throws Exception
	{
		DashMenuPreferenceScreen menu = open(DashMenuPreferenceScreen.class);
		// With no one logged in, the stats entry starts LoginController instead of StatsScreen.
		assertEquals(LoginController.class.getName(), clickAndGetStarted(menu, "dashStats").getComponent().getClassName());
		SessionManager session = SessionManager.initialize(RuntimeEnvironment.getApplication());
		session.persistUser(new User("alice", "alice123"));
		// After a stored user and a forced login, the same entry now leads to StatsScreen.
		session.forceLogin();
		Intent stats = clickAndGetStarted(menu, "dashStats");
		assertEquals(StatsScreen.class.getName(), stats.getComponent().getClassName());

		final TextView text = (TextView) Robolectric.buildActivity(StatsScreen.class, stats).setup().get().findViewById(R.id.infoText);
		// The stats text starts with "Loading" until the server answers. The counts expected below
		// are those the replacement server returns for this user.
		waitFor(() -> !text.getText().toString().startsWith("Loading"));
		assertEquals("Traps reported: 3\nYour votes: 1\nVotes on your traps: 2", text.getText().toString());

		Intent nearby = clickAndGetStarted(menu, "dashNearbyTraps");
		// Finding layoutWrapper shows that the nearby screen inflated its layout from the started
		// intent.
		assertNotNull(Robolectric.buildActivity(NearbyTrapsController.class, nearby).setup().get().findViewById(R.id.layoutWrapper));

		click(menu, "dashQuit");
		// Quit does not start a screen; it sets result code 1001 on the menu.
		assertEquals(1001, shadowOf(menu).getResultCode());
	}

	@Test
	public void helpTopicsTutorialAndSupportOpen()
	{
		HelpAndFeedbackPreferenceScreen help = open(HelpAndFeedbackPreferenceScreen.class);
		// The two arrays are paired by index: each topic key must sit at the same index as its
		// help text.
		String[] topics = { "helpReportTraps", "helpRateTraps", "helpTrapColors", "helpTrapTypes", "helpTrapFilters", "helpSpeedLimit", "helpBackgroundMode" };
		int[] texts = { R.string.help_report_traps_text, R.string.help_rate_trap_text, R.string.help_trap_color_text, R.string.help_trap_types_text,
				R.string.help_trap_filters_text, R.string.help_speed_limit_text, R.string.help_bg_mode_text };
		for (int i = 0; i < topics.length; i++)
		{
			Activity topic = Robolectric.buildActivity(HelpSectionScreen.class, clickAndGetStarted(help, topics[i])).setup().get();
			// The help text is expected in the first child of the first view under the content
			// frame.
			ViewGroup page = (ViewGroup) ((ViewGroup) topic.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(help.getString(texts[i]), ((TextView) page.getChildAt(0)).getText().toString());
			// The opened screen takes its title from the preference that opened it.
			assertEquals(((Preference) help.findPreference(topics[i])).getTitle(), topic.getTitle());
		}
		assertEquals(TutorialController.class.getName(), clickAndGetStarted(help, "helpTutorials").getComponent().getClassName());
		// The support entry is matched by a class name string.
		assertEquals("com.dranobex.android.activity.GetSatScreen", clickAndGetStarted(help, "helpOnlineSupport").getComponent().getClassName());
	}

	@Test
	public void feedbackIsSentAndAskedOnceADay() throws Exception
	{
		HelpAndFeedbackPreferenceScreen help = open(HelpAndFeedbackPreferenceScreen.class);
		Intent feedback = clickAndGetStarted(help, "helpGiveFeedback");
		assertEquals(NpsScreen.class.getName(), feedback.getComponent().getClassName());

		final NpsScreen nps = Robolectric.buildActivity(NpsScreen.class, feedback).setup().get();
		((SeekBar) nps.findViewById(R.id.npsScore)).setProgress(9);
		((TextView) nps.findViewById(R.id.npsComment)).setText("Works <well>");
		nps.findViewById(R.id.npsSend).performClick();
		// Sending is asynchronous, so the test waits until the screen finishes.
		waitFor(() -> nps.isFinishing());
		String sent = server.getFeedback().get(0);
		// The comment reaches the server with its angle brackets escaped, as "&lt;well&gt;".
		assertTrue(sent, sent.contains("<score>9</score>") && sent.contains("<feedback>Works &lt;well&gt;</feedback>"));

		// Right after a send, the feedback entry starts no screen at all.
		assertNull(clickAndGetStarted(help, "helpGiveFeedback"));
	}

	@Test
	public void soundThemeChosenInAudioBecomesTheCurrentTheme() throws Exception
	{
		// The session is initialized first, and the theme list is then fetched from the server in
		// the background.
		SessionManager.initialize(RuntimeEnvironment.getApplication());
		final SoundThemeManager themes = SoundThemeManager.getInstance(RuntimeEnvironment.getApplication());
		themes.retrieveThemeList();
		waitFor(() -> themes.getSoundThemes().size() == 2);

		AudioSettingsPreferenceScreen audio = open(AudioSettingsPreferenceScreen.class);
		// Keys such as "Default (English)Key" contain spaces, so this joined string cannot be
		// split back into keys.
		assertEquals("Language Default (English)Key EnglishKey Themes SirensKey", entries(audio));
		click(audio, "SirensKey");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the dialog both sets the current theme and finishes the audio screen.
		dialog.findViewById(R.id.dialogYes).performClick();
		assertEquals("Sirens", themes.getCurrentTheme().getName());
		assertTrue(audio.isFinishing());
		audio = open(AudioSettingsPreferenceScreen.class);
		// A new audio screen shows the saved theme as checked.
		assertTrue(((RadioButtonPreference) audio.findPreference("SirensKey")).getRadioButton().isChecked());

		// A new start, before the list has loaded: the stored theme is not listed, so the default is chosen.
		Field instance = SoundThemeManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Only SoundThemeManager is reset here, while the session stays.
		instance.set(null, null);
		audio = open(AudioSettingsPreferenceScreen.class);
		// The default entry is checked because the stored theme is not in the unloaded list.
		assertTrue(((RadioButtonPreference) audio.findPreference("Default (English)Key")).getRadioButton().isChecked());
	}

	@Test
	public void trapAlertFlagsAreStoredInTheTrapTypeProvider()
	{
		TrapAlertNotificationPreferenceScreen alerts = open(TrapAlertNotificationPreferenceScreen.class);
		assertEquals("trapAlertClear trapAlertCategory alertNotificationlivepoliceKey alertNotificationredlightcameraKey alertNotificationspeedcameraKey "
				+ "alertNotificationhidingpoliceKey alertNotificationcombocameraKey alertNotificationmobilespeedcameraKey alertNotificationcheckpointKey",
				entries(alerts));
		// Clear is clicked first, then the single speed camera entry is clicked.
		click(alerts, "trapAlertClear");
		click(alerts, "alertNotificationspeedcameraKey");
		save(alerts);

		StringBuilder alertable = new StringBuilder();
		// Rows are sorted by trap_id, so each digit below belongs to a fixed trap type.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(TrapTypeProvider.CONTENT_URI, null, null, null, "trap_id");
		while (c.moveToNext())
			alertable.append(TrapTypeProvider.trapTypefromCursor(c).isAlertable() ? 1 : 0);
		c.close();
		// Seven types in all, and only the third one stays alertable after the clear and the
		// single click.
		assertEquals("0010000", alertable.toString());
	}

	@Test
	public void mapScreensShowTheirEntriesAndKeepWhatTheySave()
	{
		assertEquals("mapModeAuto mapModeDay mapModeNight", entries(open(MapModePreferenceScreen.class)));
		assertEquals("poiAtm poiGas poiParking poiRestaurants poiPolice poiFire poiCoffee", entries(open(POIPreferenceScreen.class)));
		// Only the entries are checked for these screens; nothing is saved.
		MapOptionsPreferenceScreen options = open(MapOptionsPreferenceScreen.class);
		assertEquals("mapOptions2d mapOptions3d mapOptionsMiles mapOptionsKm mapOptionsZoom mapOptionsFollow", entries(options));
		MapDisplayPreferenceScreen display = open(MapDisplayPreferenceScreen.class);
		assertEquals("mapItemsTraffic mapItemsPatrol mapItemsSpeedLimit mapItemsVirtualRadar", entries(display));
		click(display, "mapItemsTraffic");
		// One click on traffic, then save.
		save(display);
		display = open(MapDisplayPreferenceScreen.class);
		// A new instance of the display screen reads the saved state, not the instance that was
		// clicked.
		assertFalse(((CheckBoxPreference) display.findPreference("mapItemsTraffic")).getCheckBox().isChecked());
	}
}
