package com.dranobex.android.activity.fragment.login;

import com.dranobex.android.controller.DranobexAlertDialog;
import com.dranobex.android.controller.LoginController;

import roboguice.fragment.RoboFragment;

/**
 * A way of logging in shown by LoginController. Subclasses enable and disable their controls while
 * a login is under way.
 */
public abstract class AbstractLoginFragment extends RoboFragment
{
	public enum Status
	{
		Available
	}

	private Status status;

	public abstract void enable();

	public abstract void disable();

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public LoginController getLoginActivity()
	{
		return (LoginController) getActivity();
	}

	public void showAlertMessage(String message)
	{
		DranobexAlertDialog.show(getActivity(), message).show();
	}
}
