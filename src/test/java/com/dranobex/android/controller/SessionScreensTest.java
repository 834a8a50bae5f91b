/*
 * Tests the session screens (sign-up, login, settings, map display settings, tutorial, splash and
 * getting started), each test against a new local DranobexServer. Before each test the
 * SessionManager singleton is cleared by reflection so that the session is rebuilt from stored
 * preferences, and two phone-state permissions are granted. Server work runs off the UI thread, so
 * waitFor polls a condition while running main-looper tasks, and alert waits for a
 * DranobexAlertDialog to be showing. Results are read from dialogs, toasts, result intents and the
 * shared preference files.
 */
package com.dranobex.android.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranobex.android.R;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.model.User;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.DranobexServer;

@RunWith(RobolectricTestRunner.class)
public class SessionScreensTest
{
	private DranobexServer server;

	@Before
	public void startServer() throws Exception
	{
		server = new DranobexServer(0);
		server.start();
		System.setProperty("dranobex.server", server.getBaseUrl());
		// a new application each test: the session starts again from its preferences
		Field instance = SessionManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.READ_PHONE_NUMBERS);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		// Polls at most 500 rounds of 20 ms, about 10 s, running main-looper tasks between checks
		// so that posted UI updates happen; it fails with "timed out".
		for (int i = 0; i < 500 && !done.call(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.call());
	}

	private static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * The email and the password are each typed twice to fill their verify fields; btnLogin is the
	 * screen's submit button.
	 */
	private static void signup(Activity a, String email, String name, String password)
	{
		type(a, R.id.editEmail, email);
		type(a, R.id.editEmailVerify, email);
		type(a, R.id.editUsername, name);
		type(a, R.id.editPasswd, password);
		type(a, R.id.editVerifyPasswd, password);
		a.findViewById(R.id.btnLogin).performClick();
	}

	/** The text of the DranobexAlertDialog shown next. */
	private static Dialog alert() throws Exception
	{
		// Waits until the latest dialog is a DranobexAlertDialog that is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DranobexAlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void newUserSignsUpAfterEulaConfirmsWithIssuedCodeAndLogsIn() throws Exception
	{
		ActivityController<SignupController> screen = Robolectric.buildActivity(SignupController.class).setup();
		SignupController signup = screen.get();
		// The licence dialog is shown on first setup; its positive button accepts it.
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		signup(signup, "carol@example.org", "carol", "carol123");
		Dialog confirm = alert();
		assertEquals(signup.getString(R.string.confirmation_text), ((TextView) confirm.findViewById(R.id.txtAlert)).getText().toString());
		confirm.findViewById(R.id.btnAlertOk).performClick();
		// Confirming finishes the sign-up with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		assertTrue(signup.isFinishing());
		screen.pause().stop().destroy();

		// agreed once: a second sign-up screen shows no licence
		ShadowAlertDialog.reset();
		// A second screen, set up and torn down right after ShadowAlertDialog.reset(), must leave
		// no alert dialog behind.
		Robolectric.buildActivity(SignupController.class).setup().pause().stop().destroy();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// MainController opens the login with FORCE after the sign-up; the server asks for the code
		Intent force = new Intent(RuntimeEnvironment.getApplication(), LoginController.class).putExtra("FORCE", true);
		LoginController login = Robolectric.buildActivity(LoginController.class, force).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Remembers the code the server issued, so that the neutral button can be shown to issue a
		// different one.
		String first = server.getConfirmationCode("carol");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> !first.equals(server.getConfirmationCode("carol")));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(server.getConfirmationCode("carol"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The server no longer holds a code for carol once it has been used.
		assertNull(server.getConfirmationCode("carol"));
		SharedPreferences user = login.getSharedPreferences("DranobexUser", 0);
		assertTrue(user.getBoolean("hasSession", false));
		assertEquals("carol", user.getString("username", null));
		// the server's alert settings (seed: sc=confirmed, lp=all) are taken on
		SharedPreferences settings = login.getSharedPreferences("DranobexSettings", 0);
		// As stored by the asserts: sc=confirmed as 1 in SCFILTER and lp=all as 0 in LPFILTER.
		assertEquals(1, settings.getInt("SCFILTER", -1));
		assertEquals(0, settings.getInt("LPFILTER", -1));

		// a session with nothing stored logs in with a code as well, and keeps that user
		SessionManager.getInstance().resetStoredDetails();
		SessionManager.getInstance().loginWithCode("000000", new User("carol", "carol123"));
		// Waits until the session flag is stored again, then checks it kept carol.
		waitFor(() -> user.getBoolean("hasSession", false));
		assertEquals("carol", user.getString("username", null));
	}

	@Test
	public void serverRefusalsOfSignupShowTheScreensMessages() throws Exception
	{
		// the user leaves the screen and comes back to it before sending
		SignupController signup = Robolectric.buildActivity(SignupController.class).setup().pause().stop().restart().resume().get();
		// Each case gives email, user name, password and the name of the string resource that the
		// toast must show.
		String[][] cases = { { "dave@example.org", "dave", "short", "password_length_error" },
				{ "alice@dranobex.example", "dave", "dave1234", "email_taken_error" },
				{ "dave@example.org", "alice", "dave1234", "username_taken_error" } };
		for (String[] c : cases)
		{
			// Reset each round, so that an earlier case's toast cannot satisfy the wait.
			ShadowToast.reset();
			signup(signup, c[0], c[1], c[2]);
			// The string resource is looked up by its name at run time.
			int id = signup.getResources().getIdentifier(c[3], "string", signup.getPackageName());
			waitFor(() -> signup.getString(id).equals(ShadowToast.getTextOfLatestToast()));
		}
		assertFalse(signup.isFinishing());
	}

	@Test
	public void wrongPasswordIsRefusedAndForgotPasswordOpensItsPage() throws Exception
	{
		LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
		// With both fields empty, the screen shows the invalid-credentials alert.
		login.findViewById(R.id.buttonLogin).performClick();
		Dialog empty = alert();
		assertEquals(login.getString(R.string.invalid_credentials_error),
				((TextView) empty.findViewById(R.id.txtAlert)).getText().toString());
		empty.dismiss();

		type(login, R.id.editName, "alice");
		type(login, R.id.editPasswd, "wrong");
		login.findViewById(R.id.buttonLogin).performClick();
		// The button is disabled while the request is out and enabled again once the refusal is
		// shown.
		assertFalse(login.findViewById(R.id.buttonLogin).isEnabled());
		Dialog refused = alert();
		// The server's own refusal text is shown.
		assertEquals("Invalid user name or password", ((TextView) refused.findViewById(R.id.txtAlert)).getText().toString());
		assertTrue(login.findViewById(R.id.buttonLogin).isEnabled());
		assertFalse(login.isFinishing());
		assertFalse(login.getSharedPreferences("DranobexUser", 0).getBoolean("hasSession", false));

		login.findViewById(R.id.textForgotPassword).performClick();
		// Forgot password opens the server's page with ACTION_VIEW.
		Intent page = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(server.getBaseUrl() + "/forgot-password.php", page.getDataString());
	}

	@Test
	public void settingsWrittenAreReadBack() throws Exception
	{
		// A stored user fills the username field on the settings screen.
		SessionManager.initialize(RuntimeEnvironment.getApplication()).persistUser(new User("alice", "alice123"));
		ActivityController<SettingsPreferenceController> first = Robolectric.buildActivity(SettingsPreferenceController.class).setup();
		Activity a = first.get();
		assertEquals("alice", ((EditText) a.findViewById(R.id.editUsername)).getText().toString());
		// The choices below are stored, per the asserts, as ALERTDISTANCE 3, ALERTINTERVAL 0,
		// UNITS 0, RLFILTER 2 and RLMINSPEED 2.
		a.findViewById(R.id.btnAlert1_6).performClick();
		a.findViewById(R.id.btnInterval5).performClick();
		((RadioButton) a.findViewById(R.id.rdKm)).setChecked(true);
		((CheckBox) a.findViewById(R.id.chkDynamicArea)).setChecked(false);
		((Spinner) a.findViewById(R.id.spnRedLight)).setSelection(2);
		a.findViewById(R.id.btnRLMinSpeedFast).performClick();
		a.findViewById(R.id.btnBack).performClick();
		// Back finishes with NextScreen 2.
		assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("NextScreen", -1));
		first.pause().stop().destroy();

		SharedPreferences pref = a.getSharedPreferences("DranobexSettings", 0);
		assertEquals(3, pref.getInt("ALERTDISTANCE", -1));
		assertEquals(0, pref.getInt("ALERTINTERVAL", -1));
		assertEquals(0, pref.getInt("UNITS", -1));
		assertEquals(2, pref.getInt("RLFILTER", -1));
		assertEquals(2, pref.getInt("RLMINSPEED", -1));

		ActivityController<SettingsPreferenceController> second = Robolectric.buildActivity(SettingsPreferenceController.class).setup();
		Activity b = second.get();
		assertTrue(b.findViewById(R.id.btnAlert1_6).isSelected());
		assertFalse(b.findViewById(R.id.btnAlert0_8).isSelected());
		// With kilometres chosen, the distance labels end in " km".
		assertTrue(((Button) b.findViewById(R.id.btnAlert1_6)).getText().toString().endsWith(" km"));
		assertTrue(((RadioButton) b.findViewById(R.id.rdKm)).isChecked());
		assertFalse(((CheckBox) b.findViewById(R.id.chkDynamicArea)).isChecked());
		assertEquals(2, ((Spinner) b.findViewById(R.id.spnRedLight)).getSelectedItemPosition());
		assertTrue(b.findViewById(R.id.btnRLMinSpeedFast).isSelected());

		// A new distance is picked, then menu item 1 is used and the screen closes; the stored
		// distance stays 3.
		b.findViewById(R.id.btnAlert0_4).performClick();
		shadowOf(b).clickMenuItem(1);
		second.pause().stop().destroy();
		assertEquals(3, pref.getInt("ALERTDISTANCE", -1));
	}

	@Test
	public void mapDisplaySettingsWrittenAreReadBack()
	{
		ActivityController<MapDisplaySettingsController> first = Robolectric.buildActivity(MapDisplaySettingsController.class).setup();
		Activity a = first.get();
		// Traffic is the type checked on first opening.
		assertTrue(((RadioButton) a.findViewById(R.id.rdMapTypeTraffic)).isChecked());
		((RadioButton) a.findViewById(R.id.rdMapTypeSatellite)).setChecked(true);
		((CheckBox) a.findViewById(R.id.chkMapPatrol)).setChecked(false);
		a.findViewById(R.id.btnBack).performClick();
		first.pause().stop().destroy();

		// Satellite is stored as 2 in MAPDISPLAY; the overlay choices go in a separate file,
		// DranobexMapSettings.
		assertEquals(2, a.getSharedPreferences("DranobexSettings", 0).getInt("MAPDISPLAY", -1));
		SharedPreferences map = a.getSharedPreferences("DranobexMapSettings", 0);
		assertFalse(map.getBoolean("MAPDISPLAYPATROL", true));
		// Traps, left untouched, still read as true.
		assertTrue(map.getBoolean("MAPDISPLAYTRAPS", false));

		Activity b = Robolectric.buildActivity(MapDisplaySettingsController.class).setup().get();
		assertTrue(((RadioButton) b.findViewById(R.id.rdMapTypeSatellite)).isChecked());
		assertFalse(((CheckBox) b.findViewById(R.id.chkMapPatrol)).isChecked());
		assertTrue(((CheckBox) b.findViewById(R.id.chkMapTrips)).isChecked());
	}

	@Test
	public void tutorialOpensAndItsPagesWrap()
	{
		Activity t = Robolectric.buildActivity(TutorialController.class).setup().get();
		TextView title = (TextView) t.findViewById(R.id.textGettingStartedTitle);
		assertEquals("How Does Dranobex Work?", title.getText().toString());
		// Next goes from page one to page two; previous twice goes back to page one and then wraps
		// round to the last page.
		t.findViewById(R.id.buttonNext).performClick();
		assertEquals("Enforcement Types", title.getText().toString());
		t.findViewById(R.id.buttonPrevious).performClick();
		t.findViewById(R.id.buttonPrevious).performClick();
		assertEquals("Patrol Shows You The Safest Route", title.getText().toString());
		t.findViewById(R.id.buttonExit).performClick();
		assertTrue(t.isFinishing());
	}

	@Test
	public void splashAndGettingStartedEndAsMainControllerExpects()
	{
		Activity splash = Robolectric.buildActivity(SplashController.class).setup().get();
		assertFalse(splash.isFinishing());
		// idleFor advances the main looper's clock by 3 s, running the splash's delayed tasks; the
		// splash has finished by then.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());

		Activity start = Robolectric.buildActivity(GettingStartedController.class).setup().get();
		start.findViewById(R.id.btnGettingStartedContinue).performClick();
		assertTrue(start.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
		// Continue finishes with RESULT_OK and NextScreen 2.
		assertEquals(2, shadowOf(start).getResultIntent().getIntExtra("NextScreen", -1));
	}
}
