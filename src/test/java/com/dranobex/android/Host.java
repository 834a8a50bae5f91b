package com.dranobex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does Android's part for the program under Robolectric: starts each screen and service that the
 * program starts, and hands a finished screen's result back to the screen below it.
 */
public class Host
{
	/** Android starts a screen asked for with startActivityIfNeeded as it starts any other. */
	@Implements(Activity.class)
	public static class StartIfNeeded extends ShadowActivity
	{
		@RealObject
		private Activity activity;

		@Implementation
		protected boolean startActivityIfNeeded(Intent intent, int requestCode)
		{
			activity.startActivityForResult(intent, requestCode);
			return true;
		}
	}

	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	private final Deque<Intent> requests = new ArrayDeque<Intent>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	public Activity launch(Class<? extends Activity> screen, Intent intent)
	{
		// as on a phone, whose storage is mounted: MainController turns the camera off otherwise
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return push(Robolectric.buildActivity(screen, intent), intent);
	}

	public Activity top()
	{
		return screens.peek().get();
	}

	private Activity push(ActivityController<? extends Activity> screen, Intent intent)
	{
		if (!screens.isEmpty())
			screens.peek().pause().stop();
		screens.push(screen);
		requests.push(intent);
		return screen.setup().get();
	}

	/** Closes the screens still open, so that no map goes on refreshing into the next test. */
	public void close()
	{
		if (!screens.isEmpty())
			screens.peek().pause().stop();
		while (!screens.isEmpty())
			screens.pop().destroy();
	}

	/** Runs the program for a while, with its clock, starting and stopping the services it asks for. */
	@SuppressWarnings("unchecked")
	public void run(long millis) throws Exception
	{
		for (long t = 0; t < millis; t += 100)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (start != null && !services.containsKey(start.getComponent().getClassName()))
				services.put(start.getComponent().getClassName(), Robolectric.buildService(
						(Class<? extends Service>) Class.forName(start.getComponent().getClassName()), start).create().startCommand(0, 1));
			Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
			if (stop != null && services.containsKey(stop.getComponent().getClassName()))
				services.remove(stop.getComponent().getClassName()).destroy();
			Thread.sleep(10);
		}
	}

	/**
	 * Runs the program until the top screen starts another one or finishes, and does the host's
	 * part for that; returns the screen now on top.
	 */
	@SuppressWarnings("unchecked")
	public Activity step() throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			run(100);
			Activity top = top();
			ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
			if (next != null)
				return push(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName()), next.intent), next.intent);
			if (top.isFinishing())
			{
				screens.pop().pause().stop().destroy();
				if (screens.isEmpty())
					return null;
				screens.peek().restart();
				shadowOf(top()).receiveResult(requests.pop(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
				screens.peek().resume();
				return top();
			}
		}
		throw new AssertionError(top() + " neither started nor finished a screen");
	}
}
