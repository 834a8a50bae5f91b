/*
 * Hosts a sign-up page and a login page in a ViewPager and mirrors them as two action bar tabs.
 * Selecting a tab moves the pager. Swiping selects the matching tab and reports a Flurry join or
 * login event. The adapter is built in onCreate on the activity's support fragment manager and
 * attached in onViewCreated, where the tabs are also created. onDetach removes the tabs and
 * restores standard navigation. Page order and tab order must match: index 0 is sign-up, index 1
 * is login.
 */
package com.dranobex.android.activity.fragment.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.dranobex.android.R;
import com.dranobex.android.manager.FlurryManager;
import com.dranobex.android.manager.flurry.FLURRY_EVENT_NAME;
import com.dranobex.android.manager.flurry.FlurryEvent;

import java.util.List;
import java.util.Vector;

import roboguice.inject.InjectView;

/**
 * Shows a swipe view with tabs for 'new user' sign-up or 'existing user' login
 */
public class LoginSwipeFragment extends AbstractLoginFragment
{
	private static final String LOGNAME = "LoginSwipeFragment";

	private LoginFragmentsAdapter adapter;

	private ActionBar.TabListener tabListener;

	@InjectView(R.id.viewPagerLogin)
	ViewPager					  viewPager;

	/**
	 * A simple fragment adapter for when the user swipes the page to sign-up or login
	 */
	private class LoginFragmentsAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Positions index this list directly, so getCount bounds what the pager asks getItem for.
		 */
		private List<Fragment> fragments;

		public LoginFragmentsAdapter(FragmentManager fm, List<Fragment> fragments)
		{
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position)
		{
			return this.fragments.get(position);
		}

		@Override
		public int getCount()
		{
			return this.fragments.size();
		}
	}

	public static LoginSwipeFragment newInstance(Bundle savedInstanceState)
	{
		LoginSwipeFragment fragment = new LoginSwipeFragment();
		fragment.setArguments(savedInstanceState);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setStatus(Status.Available);

		// The order here sets the page indices. It has to match the tab order added in
		// onViewCreated and the position==0 join check.
		List<Fragment> fragments = new Vector<Fragment>();
		// Both child fragments receive the same bundle as their arguments.
		fragments.add(StandardLoginFragment.newInstance(savedInstanceState));
		fragments.add(LoginFragment.newInstance(savedInstanceState));

		// Create the Fragment Adapter
		this.adapter = new LoginFragmentsAdapter(this.getParentActivity().getSupportFragmentManager(), fragments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_login_swipe, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Load our adapter with the fragments to control page change
		viewPager.setAdapter(this.adapter);

		// Setup the action bar to be in Tab mode. Then create a tab listener on the top tabs
		// to control page change.
		final ActionBar actionBar = ((RoboSherlockFragmentActivity) getParentActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Clearing tabs first stops a recreated view from stacking a second pair of tabs.
		actionBar.removeAllTabs();

		this.tabListener = new ActionBar.TabListener()
		{
			@Override
			public void onTabSelected(ActionBar.Tab argTab, FragmentTransaction ft)
			{
				// A tab's position is used directly as the page index.
				viewPager.setCurrentItem(argTab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
			{

			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
			{

			}
		};

		actionBar.addTab(actionBar.newTab().setText(R.string.signup_button_text).setTabListener(this.tabListener));
		actionBar.addTab(actionBar.newTab().setText(R.string.login_button).setTabListener(this.tabListener));

		// set the listener that responds to when you swipe the tab pages left
		// and right
		this.viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				((RoboSherlockFragmentActivity) getParentActivity()).getSupportActionBar()
						.setSelectedNavigationItem(position);
				// Page 0 is the sign-up page, so it is reported as join and every other page as
				// login.
				sendFlurryLoginModeChanged(position == 0);
			}
		});

	}

	public void sendFlurryLoginModeChanged(boolean isJoin)
	{
		// One of the two branches always replaces the null before send.
		FlurryEvent eventNew = null;
		if (isJoin)
		{
			eventNew = FlurryManager.createEvent(FLURRY_EVENT_NAME.OAUTH_LOGIN_MODE_CHANGED_TO_JOIN);
		}
		else
		{
			eventNew = FlurryManager.createEvent(FLURRY_EVENT_NAME.OAUTH_LOGIN_MODE_CHANGED_TO_LOGIN);
		}
		eventNew.send();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The activity title is set as soon as the fragment attaches.
		activity.setTitle(R.string.login_title);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// we always revert to standard navigation on detach()
		final ActionBar actionBar = ((RoboSherlockFragmentActivity) getParentActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.removeAllTabs();
	}

	/**
	 * Enable and disable are no-ops; the pager's child fragments handle their own controls.
	 */
	@Override
	public void disable()
	{

	}

	@Override
	public void enable()
	{

	}
}
