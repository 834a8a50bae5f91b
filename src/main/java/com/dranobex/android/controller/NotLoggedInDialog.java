/*
 * Builds its layout in code: the message given by resource id, a login button that closes the
 * dialog and calls the listener, and a close button that only dismisses.
 */
package com.dranobex.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranobex.android.R;

/**
 * Tells a demo user that an action needs an account, and offers to log in.
 */
public class NotLoggedInDialog extends Dialog
{
	/**
	 * Called only from the login button, after the dialog has been dismissed.
	 */
	public interface OnLoginListener
	{
		void login();
	}

	public NotLoggedInDialog(Context context, int messageResId, final OnLoginListener listener)
	{
		super(context);
		// Vertical order: message, then login button, then close button.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setText(messageResId);
		layout.addView(text);
		Button login = new Button(context);
		login.setText(R.string.not_logged_in_login);
		login.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Dismissed first so the dialog is gone before the listener starts the login.
				dismiss();
				listener.login();
			}
		});
		layout.addView(login);
		Button close = new Button(context);
		close.setText(R.string.not_logged_in_close);
		close.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}
		});
		layout.addView(close);
		setContentView(layout);
	}
}
