package com.dranobex.android.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import com.dranobex.android.R;
import com.dranobex.android.model.Trap;
import com.dranobex.android.model.User;
import com.dranobex.android.app.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrapsScratchTest
{
	@Test
	public void t() throws Exception
	{
		SessionManager.initialize(RuntimeEnvironment.getApplication()).persistUser(new User("alice", "x"));
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		System.err.println("M1");
		LayoutInflater.from(a).inflate(R.layout.trap_popup, null);
		System.err.println("M2");
		new RateTrapDialog(a, new Trap());
		System.err.println("M3");
		Trap t = new Trap(); t.setLastVoteDate(new java.util.Date());
		new ReportTrapCallout(a, t);
		System.err.println("M4");
	}
}
