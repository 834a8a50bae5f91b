package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.List;

/**
 * Stands in for the Facebook SDK's sign-in button: a plain button that keeps the read permissions
 * it is given. Signing in with Facebook is not served here, so pressing it does nothing.
 */
public class LoginButton extends Button
{
	private List<String> readPermissions;

	public LoginButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setReadPermissions(List<String> permissions)
	{
		readPermissions = permissions;
	}
}
