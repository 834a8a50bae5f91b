/*
 * A login fragment whose enable and disable hooks do nothing.
 */
package com.dranobex.android.activity.fragment.login;

public class GooglePlusLoginFragment extends AbstractLoginFragment
{

	@Override
	public void disable()
	{

	}

	@Override
	public void enable()
	{

	}

}
