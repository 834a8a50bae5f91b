/*
 * Runs the account signup screen. It shows the EULA until the user agrees, checks the typed email,
 * username and password on the device, then passes them to the shared SessionManager and waits for
 * its session callbacks. The activity registers as a SessionListener on start and removes itself
 * on stop. onLoginError, onUserLoggedIn and onRequireConfirmation each dismiss the progress dialog
 * that signup opens, so signup must run before any of them. Their results reach the screen through
 * a Handler, as an error toast or as a confirmation dialog whose OK button finishes with
 * RESULT_OK.
 */
package com.dranobex.android.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dranobex.android.R;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.SessionListener;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.model.User;
import com.dranobex.android.util.Eula;

public class SignupController extends Controller implements SessionListener,
		Eula.OnEulaAgreedTo {

	private String LOGNAME = "SignupController";
	/**
	 * Saved under "EULA" in onSaveInstanceState and read back in onCreate, so a recreated activity
	 * does not show the EULA again once it was accepted.
	 */
	private boolean eulaAgreed = false;
	private SessionManager sm;
	private ProgressDialog progressDialog;
	private DranobexAlertDialog alertDialog;
	private String errorMessage;

	/**
	 * Created while the activity is being constructed, so it is bound to the UI thread. The
	 * session callbacks post through it because they may arrive on another thread.
	 */
	private final Handler mHandler = new Handler();

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			showError();
		}
	};
	final Runnable mUpdateConfirmation = new Runnable() {
		public void run() {
			showConfirmation();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The key check matters: without it, getBoolean returns false and would overwrite a value
		// that onEulaAgreedTo had set.
		if(savedInstanceState != null && savedInstanceState.containsKey("EULA")){
			eulaAgreed = savedInstanceState.getBoolean("EULA");
		}
		init();

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("EULA", eulaAgreed);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStop() {

		super.onStop();
		// Undoes the addListener in init and onStart, so session callbacks stop once the screen is
		// hidden. A false return is only logged.
		if (!sm.removeListener(this)) {
			Log.e(LOGNAME, "Unable to remove signup listener");
		}
	}

	@Override
	protected void onStart() {
		// Runs on every start, so a screen that comes back to the front rebuilds its layout and
		// click listeners from scratch.
		if (!eulaAgreed) {
			Eula.show(this);
		}
		showDialog();
		sm.addListener(this);

		super.onStart();

	}

	private void init() {
		// If getInstance throws IllegalArgumentException, the manager is created here with this
		// activity as its context.
		try {
			sm = SessionManager.getInstance();
		} catch (IllegalArgumentException e) {
			sm = SessionManager.initialize(this);
		}
		sm.addListener(this);
	}

	private void showDialog() {

		setContentView(R.layout.signup_page);
		LinearLayout signupLayout = (LinearLayout) findViewById(R.id.dlgSignup);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadein);
		signupLayout.setAnimation(anim);

		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				String email = ((EditText) findViewById(R.id.editEmail))
						.getText().toString();
				String verifyEmail = ((EditText) findViewById(R.id.editEmailVerify))
						.getText().toString();
				String username = ((EditText) findViewById(R.id.editUsername))
						.getText().toString();
				String password = ((EditText) findViewById(R.id.editPasswd))
						.getText().toString();
				String verify = ((EditText) findViewById(R.id.editVerifyPasswd))
						.getText().toString();
				boolean agree = true;

				// The checks run in a fixed order and only the first failure is shown. For
				// example, mismatched emails give email_match_error even when the password is also
				// empty. The email is only compared with its verification field, while only
				// username and password are tested for being empty.
				if (!email.equals(verifyEmail)) {
					errorMessage = getString(R.string.email_match_error);
					showError();
				}
				else if (!password.equals(verify)) {
					errorMessage = getString(R.string.password_match_error);
					showError();
				} else if ((username == null) || password == null
						|| username.equals("") || password.equals("")) {
					errorMessage = getString(R.string.empty_fields_error);
					showError();
				} else if (!agree) {
					errorMessage = getString(R.string.terms_error);
					showError();
				} else {
					signup(email, username, password, agree);
				}

			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * When errorMessage is null, the generic login_error text is shown. Clearing the field
	 * afterwards means a later call without a new message falls back to that generic text.
	 */
	private void showError() {
		if (errorMessage == null) {
			Toast.makeText(this, getString(R.string.login_error),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		}
		errorMessage = null;
	}

	private void showConfirmation() {
		alertDialog = DranobexAlertDialog.show(SignupController.this,
				getString(R.string.confirmation_text));
		alertDialog.setButton(getString(R.string.ok_button),
				new AlertListener() {

					public void onClick() {
						setResult(Activity.RESULT_OK);
						finish();
					}
				});

		alertDialog.show();
	}

	private void signup(String email, String userName, String password,
			boolean agree) {

		// The dialog stays up until a session callback dismisses it. Back can cancel it, but the
		// cancel listener only dismisses it and does not stop the signup request already sent.
		progressDialog = ProgressDialog.show(this,
				getString(R.string.please_wait), getString(R.string.logging_in),
				true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}

		});
		progressDialog.show();
		sm.signup(email, userName, password, agree);

	}

	public void onLoginError(ErrorResponse response) {
		progressDialog.dismiss();
		// The server's detail text is matched only by content. The password rule needs an exact
		// match. Email and username conflicts are found by substring, so a detail containing "The
		// email address ..." maps to email_taken_error. Any other text gets the generic message
		// with ":4" appended.
		String message = response.getError().getDetails();
		if (message.equals("Password length must be between 6-20 characters")) {
			errorMessage = getString(R.string.password_length_error);
		} else if (message.indexOf("The email address") != -1) {
			errorMessage = getString(R.string.email_taken_error);
		} else if (message.indexOf("The user name") != -1) {
			errorMessage = getString(R.string.username_taken_error);
		} else {
			errorMessage = getString(R.string.login_error) + ":4";
		}
		mHandler.post(mUpdateResults);
	}

	/**
	 * A completed signup and one that still needs confirmation lead to the same confirmation
	 * dialog.
	 */
	public void onUserLoggedIn(User user, boolean isDemo) {
		progressDialog.dismiss();
		mHandler.post(mUpdateConfirmation);
	}

	public void onUserMessage(int messageType, String message) {
	}

	public void onRequireConfirmation() {
		progressDialog.dismiss();
		mHandler.post(mUpdateConfirmation);
	}

	public void onEulaAgreedTo() {
		eulaAgreed = true;
	}
}
