/*
 * Username/password login backed by the hosting login activity. Both fields are trimmed and
 * checked for non-empty values, then sent as a User through getLoginActivity().sendLogin. Tapping
 * the button disables it before login runs; here it is re-enabled only when the entered values
 * fail the local checks. The fragment also wires a forgot-password link, a Facebook button limited
 * to email permission, and a hold-to-reveal area for the password.
 */
package com.dranobex.android.activity.fragment.login;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.widget.LoginButton;
import com.dranobex.android.R;
import com.dranobex.android.model.User;

import java.util.Arrays;

import roboguice.inject.InjectView;

/**
 * Shows a standard username/password login and a login with facebook button
 */
public class LoginFragment extends AbstractLoginFragment
{
	private static final String LOGNAME = "LoginFragment";

	@InjectView(R.id.layoutCheckPassword)
	LinearLayout layoutCheckPassword;

	@InjectView(R.id.editName)
	EditText	 usernameText;

	@InjectView(R.id.editPasswd)
	EditText	 passwordText;

	@InjectView(R.id.textForgotPassword)
	TextView	 textForgotPassword;

	@InjectView(R.id.buttonLogin)
	Button		 loginButton;

	@InjectView(R.id.buttonFacebookLogin)
	private LoginButton fbLoginButton;

	/**
	 * The given bundle becomes the fragment's arguments.
	 */
	public static LoginFragment newInstance(Bundle savedInstanceState)
	{
		LoginFragment fragment = new LoginFragment();
		fragment.setArguments(savedInstanceState);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStatus(Status.Available);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent, so the root's layout params are not resolved against
		// container.
		return inflater.inflate(R.layout.fragment_login_normal, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.fbLoginButton.setReadPermissions(Arrays.asList("email"));

		this.textForgotPassword.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getLoginActivity().launchForgotPasswordPage("http://www.dranobex.com/forgot-password.php");
			}

		});

		this.passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				boolean handled = false;
				// Keyboard Send or Done submits the form. Unlike the button, this path calls
				// login() without disable() first.
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE)
				{
					login();
					handled = true;
				}
				return handled;
			}
		});

		this.loginButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Disabling first blocks repeated taps while a login is pending. login() turns the
				// button back on if validation fails.
				disable();
				login();
			}
		});

		// This layout allows us to hold the password field in plain text while the
		// user touches the layout so the user can see the password they entered.
		this.layoutCheckPassword.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// Every touch on this area clears focus from whichever view holds it.
				if (getActivity().getCurrentFocus() != null)
				{
					getActivity().getCurrentFocus().clearFocus();
				}
				// ACTION_MASK strips the pointer-index bits, so multi-touch variants compare as
				// their base action.
				switch (motionEvent.getAction() & MotionEvent.ACTION_MASK)
				{
					case MotionEvent.ACTION_DOWN:
						// The password shows in plain text for as long as the finger is down.
						passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						break;

					case MotionEvent.ACTION_UP:
					// The password is hidden again when the finger lifts, the touch lands
					// outside or the gesture is cancelled.
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_CANCEL:
						passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
						break;
				}
				// Consuming every event, including ACTION_DOWN, is what keeps UP and CANCEL
				// arriving here so the password gets hidden again.
				return true;
			}
		});
	}

	private void login()
	{
		// The fields are looked up again from the current view, replacing the injected references.
		this.usernameText = (EditText) this.getView().findViewById(R.id.editName);
		this.passwordText = (EditText) this.getView().findViewById(R.id.editPasswd);

		if (usernameText.getText() != null && passwordText.getText() != null)
		{
			String username = this.usernameText.getText().toString().trim();
			// The password is trimmed as well. An all-space entry becomes empty and fails
			// validation.
			String password = this.passwordText.getText().toString().trim();

			if (this.validateFields(username, password))
			{
				getLoginActivity().sendLogin(new User(username, password));
			}
			else
			{
				enable();
			}
		}
		else
		{
			showAlertMessage(getString(R.string.invalid_credentials_error));
			enable();
		}
	}

	private boolean validateFields(String username, String password)
	{
		boolean validated = false;

		// Either value null or empty shows the credentials error and selects the text in both
		// fields.
		if (username != null && password != null && username.length() != 0 && password.length() != 0)
		{
			validated = true;
		}
		else
		{
			this.showAlertMessage(getString(R.string.invalid_credentials_error));
			this.showHighlightedEditText();
		}

		return validated;
	}

	/**
	 * Selecting all text in both fields highlights them after a failed check.
	 */
	public void showHighlightedEditText()
	{
		this.usernameText.selectAll();

		this.passwordText.selectAll();
	}

	@Override
	public void disable()
	{
		loginButton.setEnabled(false);
		loginButton.setClickable(false);
	}

	@Override
	public void enable()
	{
		loginButton.setEnabled(true);
		loginButton.setClickable(true);
	}
}
