/*
 * Hosts the login fragment and drives login through the shared `SessionManager`, which it
 * registers with while started. A login starts in `sendLogin`, either from the fragment or at once
 * from `onStart` when the `FORCE` extra was set. The manager then answers through the
 * `SessionListener` callbacks. It may ask for a confirmation code, which `askForCode` collects.
 * Every callback is posted to the UI thread before it touches the fragment or finishes the
 * activity.
 */
package com.dranobex.android.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;

import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.activity.fragment.login.LoginFragment;
import com.dranobex.android.app.InvalidUserException;
import com.dranobex.android.app.SessionListener;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.model.User;

import roboguice.activity.RoboFragmentActivity;

/**
 * Login screen: shows LoginFragment and logs in through the SessionManager. Answers RESULT_OK once
 * the user is logged in. With the extra FORCE (sent after a sign-up) the user just signed up is
 * logged in at once.
 */
public class LoginController extends RoboFragmentActivity implements SessionListener
{
	/**
	 * Taken from the existing singleton, or created with this activity when no singleton exists
	 * yet.
	 */
	private SessionManager sm;
	private LoginFragment loginFragment;
	/**
	 * The last user sent to `sendLogin`, kept so the confirmation code can be sent for the same
	 * user.
	 */
	private User user;
	/**
	 * Set only on a fresh create, and cleared once the forced login has been sent.
	 */
	private boolean force;

	/**
	 * Created with the activity on the UI thread, so its posted runnables run there.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (SessionManager.isInitialized())
		{
			sm = SessionManager.getInstance();
		}
		else
		{
			sm = SessionManager.initialize(this);
		}

		if (savedInstanceState == null)
		{
			loginFragment = LoginFragment.newInstance(null);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, loginFragment).commit();
			// `FORCE` is read only on a fresh create, so a recreated activity does not log in
			// again.
			force = getIntent().getBooleanExtra("FORCE", false);
		}
		else
		{
			// After recreation the fragment manager has restored the fragment, so it is looked up
			// rather than added twice.
			loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The listener is registered from `onStart` to `onStop`, so callbacks reach this activity
		// only while it is started.
		sm.addListener(this);

		if (force)
		{
			// Cleared before sending, so a later `onStart` does not resend the login.
			force = false;
			loginFragment.disable();
			// Uses the user the `SessionManager` already holds, for example the one just signed
			// up, while the form stays disabled.
			sendLogin(sm.getUser());
		}
	}

	@Override
	protected void onStop()
	{
		sm.removeListener(this);
		super.onStop();
	}

	public void sendLogin(User u)
	{
		user = u;
		try
		{
			sm.login(u);
		}
		catch (InvalidUserException e)
		{
			// The user is rejected before any request is made, so the form is unlocked again for
			// correction.
			loginFragment.enable();
		}
	}

	public void launchForgotPasswordPage(String url)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Defaults.serverUrl(url))));
	}

	/**
	 * Asks for the confirmation code sent to the user, logs in with it, or sends the code again.
	 */
	private void askForCode()
	{
		final EditText code = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.confirmation_code_title).setView(code).setCancelable(true)
				.setPositiveButton(R.string.confirm_code_button, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							sm.loginWithCode(code.getText().toString().trim(), user);
						}
						catch (InvalidUserException e)
						{
							loginFragment.enable();
						}
					}
				}).setNeutralButton(R.string.resend_code_button, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						sm.resendCode();
						// Resending shows a fresh code dialog, because this one closes when the
						// button is pressed.
						askForCode();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the code dialog gives control back to the login form.
						loginFragment.enable();
					}
				}).show();
	}

	public void onUserLoggedIn(User user, boolean isDemo)
	{
		// The `SessionManager` may call back from another thread, so the result is set and the
		// activity finished on the UI thread.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	public void onRequireConfirmation()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				askForCode();
			}
		});
	}

	public void onLoginError(final ErrorResponse error)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				loginFragment.enable();
				loginFragment.showAlertMessage(error.getError().getDetails());
			}
		});
	}

	public void onUserMessage(int messageType, String message)
	{
	}
}
