/*
 * Animates a radar shape around the user's position on the map, with a circle at low speed and a
 * cone above a speed threshold. setup creates both radars, adds them to a new map once, picks the
 * current one from the last speed and starts a RenderThread unless one is running. Every 32 ms
 * that thread posts one animation frame to the main looper and hides the inactive radar. Position
 * updates move and turn the current radar, swap radars when speed crosses the threshold and call
 * checkZoom. checkZoom disables the radar when zoomed out and calls setup again when zoomed in.
 * The zoom level is static, so getTotalFrameCount can read it.
 */
package com.dranobex.android.manager;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.nokia.android.common.GeoPosition;
import com.nokia.android.common.LocationMethod;
import com.nokia.android.common.LocationStatus;
import com.nokia.android.common.PositionListener;
import com.nokia.android.mapping.Map;
import com.nokia.android.mapping.MapObject;
import com.dranobex.android.activity.component.VirtualRadar;
import com.dranobex.android.activity.component.VirtualRadarCircle;
import com.dranobex.android.activity.component.VirtualRadarCone;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class VirtualRadarManager implements PositionListener
{	
	public static final int NUMBER_ANIMATION_FRAMES = 30;
	public static final int NUMBER_EMPTY_ANIMATION_FRAMES = 18;
	public static final int LINE_WIDTH = 8;

	
	/**
	 * At this zoom level or below, checkZoom disables the radar.
	 */
	private static final int MAX_ZOOM_DISTANCE = 13;
	private static final int MAX_ZOOM_LEVEL = 20;
	/**
	 * Each zoom level above this one adds ADDITIONAL_FRAMES_PER_ZOOM_LEVEL frames to the
	 * animation.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 16;
	private static final int ADDITIONAL_FRAMES_PER_ZOOM_LEVEL = 20;
	
	/**
	 * Written by checkZoom and read by the static getTotalFrameCount.
	 */
	private static double currentZoomLevel;
	
	public VirtualRadarManager()
	{
		
	}

	
	@Inject
	SharedPreferences sharedPreferences;
	
	@Inject
	PositionManager positionManager;
	
	private Map map;

	private VirtualRadarCircle circleRadar;
	private VirtualRadarCone coneRadar;
	
	/**
	 * volatile because the render thread and the calling threads both read and write it.
	 */
	private volatile boolean isAnimating = false;
	private volatile boolean isWithinZoomRange = true;
	
	private RenderThread animationThread;

	private final long RENDER_INTERVAL = 32;
	
	private VirtualRadar currentRadar;
	private VirtualRadar otherRadar;
	
	private double MINIMUM_CONE_SPEED = 4.4704;
	
	private double lastKnownSpeed = 0;
	
	private Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Set false before a frame is posted and true when it runs, so at most one frame waits on the
	 * main thread when it falls behind.
	 */
	private volatile boolean lastRenderCompleted = true;
	
	/**
	 * The radars are created once, and createRadar runs on each call with the last location. The
	 * objects are added only when the map differs from the stored one; on the first call this.map
	 * is null, so they are added.
	 */
	public void setup(Map map)
	{
		if (circleRadar == null)
			circleRadar = new VirtualRadarCircle(sharedPreferences);
		
		if (coneRadar == null)
			coneRadar = new VirtualRadarCone(sharedPreferences);
		
		circleRadar.createRadar(positionManager.getLastLocation().getCoordinate());
		coneRadar.createRadar(positionManager.getLastLocation().getCoordinate());
		
		if (!map.equals(this.map))
		{
			this.map = map;
			map.addMapObject(circleRadar.getMapObject());
			map.addMapObject(coneRadar.getMapObject());
		}

		// A speed exactly at the threshold selects the circle.
		if (lastKnownSpeed <= MINIMUM_CONE_SPEED)
		{
			currentRadar = circleRadar;
			otherRadar = coneRadar;
		}
		else if (lastKnownSpeed > MINIMUM_CONE_SPEED)
		{
			currentRadar = coneRadar;
			otherRadar = circleRadar;
		}			
		
		// killRenderThread first joins any thread that has already stopped animating before a new
		// one starts.
		if (!isAnimating)
		{
			killRenderThread();
			startRenderThread();
		}
	}
	
	/**
	 * The render thread is joined before the hide is posted, so no frame runs from this thread
	 * afterwards.
	 */
	public void disable()
	{
		killRenderThread();
		
		if (currentRadar != null)
		{

			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					currentRadar.reset();
					currentRadar.getMapObject().setVisible(false);
				}
				
			});
			
		}
	}

	private class RenderThread extends Thread
	{
		@Override
		public void run()
		{
			isAnimating = true;


			while (isAnimating) {
				
				// A frame is skipped rather than queued while the previous one has not run yet.
				if (isWithinZoomRange && lastRenderCompleted)
				{
					lastRenderCompleted = false;
					handler.post(new Runnable()
					{

						@Override
						public void run()
						{
							currentRadar.updateTransparency();
							currentRadar.animateFrame();
							lastRenderCompleted = true;
						}

					});

				}
				
				// Runs on every pass so that the radar swapped out stays hidden.
				if (otherRadar != null)
				{
					if (otherRadar.getMapObject().isVisible())
					{
						otherRadar.getMapObject().setVisible(false);
					}
				}
				
				try
				{
					Thread.sleep(RENDER_INTERVAL);
				}
				catch (InterruptedException e)
				{
					// Interrupts from killRenderThread wake the sleep and end the loop.
					isAnimating = false;
				}
			}

			// After the loop ends, the radar last in use is hidden and reset.
			if (currentRadar != null)
			{

				if (currentRadar.getMapObject().isVisible())
				{	
					currentRadar.getMapObject().setVisible(false);
				}
				
				currentRadar.reset();
			} 
		}
	}
	
	@Override
	public void onPositionUpdated(LocationMethod method, GeoPosition position)
	{
		// Both radars exist only after setup, so earlier updates are ignored.
		if (circleRadar != null && coneRadar != null)
		{
			currentRadar.updatePosition(position.getCoordinate());
			
			double speed = position.getSpeed();
			// Readings of 200 or more skip the speed, heading and swap steps, but still reach
			// checkZoom.
			if (speed < 200)
			{
				lastKnownSpeed = speed;
				
				double newHeading = position.getHeading();
				
				if (newHeading != PositionIndicatorManager.UNKNOWN_HEADING)
				{
					currentRadar.updateFacing(normalizeHeading((int) newHeading));
				}
				
				// A speed exactly at the threshold keeps whichever radar is current.
				if (speed < MINIMUM_CONE_SPEED && currentRadar == coneRadar)
				{
					swapRadars(circleRadar);
				}
				else if (speed > MINIMUM_CONE_SPEED && currentRadar == circleRadar)
				{
					swapRadars(coneRadar);
				}
			}
			
			checkZoom();
		}
	}

	/**
	 * Makes one 360-degree shift at most, for example -90 becomes 270 and 370 becomes 10; both
	 * tests use the original value, so only one of them applies.
	 */
	private int normalizeHeading(int heading)
	{
		int newHeading = heading;
		
		if (heading < 0)
			newHeading = heading + 360;
		
		if (heading > 360)
		{
			newHeading = heading - 360;
		}
		
		return newHeading;
	}
	
	@Override
	public void onPositionFixChanged(LocationMethod method, LocationStatus status)
	{
	
	}
	
	/**
	 * The old radar becomes otherRadar, so the render loop keeps hiding it.
	 */
	private void swapRadars(VirtualRadar newRadar)
	{
		MapObject currentRadarObject = currentRadar.getMapObject();
		if (currentRadarObject != null)
		{
			currentRadarObject.setVisible(false);
		}
		
		otherRadar = currentRadar;
		currentRadar = newRadar;
		
		currentRadarObject = currentRadar.getMapObject();
		if (currentRadarObject != null)
		{
			currentRadarObject.setVisible(true);
		}
	}
	
	/**
	 * Runs after each position update, so above the zoom limit setup is called again each time.
	 * The preference defaults to showing the radar.
	 */
	public void checkZoom()
	{
		if (map != null)
		{
			currentZoomLevel = map.getZoomLevel();
			
			if (currentZoomLevel <= MAX_ZOOM_DISTANCE)
			{
				disable();
			}
			else if (currentZoomLevel > MAX_ZOOM_DISTANCE && sharedPreferences.getBoolean("preferencemapdisplayshowvirtualradar", true))
			{
				setup(map);
			}
		}
	}
	
	
	/**
	 * Zoom 17.5 gives 30 plus 1.5 times 20, which is 60 frames; any zoom of 16 or less gives 30.
	 */
	public static int getTotalFrameCount()
	{
		int frameCount = NUMBER_ANIMATION_FRAMES;
		if (currentZoomLevel > DEFAULT_ZOOM_LEVEL)
		{
			double additionalFrames = (currentZoomLevel - DEFAULT_ZOOM_LEVEL) * ADDITIONAL_FRAMES_PER_ZOOM_LEVEL;
			frameCount += (int) additionalFrames;
		}
		
		return frameCount;
	}
	 
	/**
	 * join blocks the caller until the thread has finished its final hide and reset. If the join
	 * is interrupted, animationThread keeps its old reference.
	 */
	private synchronized void killRenderThread()
	{
		if (animationThread != null)
		{
			try
			{
				isAnimating = false;
				animationThread.interrupt();
				animationThread.join();
				animationThread = null;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private synchronized void startRenderThread()
	{
		animationThread = new RenderThread();
		animationThread.start();
	}
}
