/*
 * Base for animated radar overlays on a map. Subclasses build and move the map object, while this
 * class runs a frame counter and a fading alpha through a repeating cycle. The cycle length comes
 * from the manager's total frame count.
 */
package com.dranobex.android.activity.component;

import android.graphics.Color;

import com.nokia.android.common.GeoCoordinate;
import com.nokia.android.mapping.MapObject;
import com.dranobex.android.manager.VirtualRadarManager;

public abstract class VirtualRadar
{

	protected int color;
	
	public abstract void createRadar(GeoCoordinate lastLocation);

	public abstract GeoCoordinate getPosition();

	public abstract void animateFrame();

	public abstract void updatePosition(GeoCoordinate geoCoordinate);

	public abstract void updateFacing(double bearing);

	public abstract MapObject getMapObject();

	public abstract void reset();
	
	protected int currentFrame = 0;
	protected int currentAlpha = 255;
	
	public boolean readyToDraw()
	{
		return currentFrame < VirtualRadarManager.getTotalFrameCount();
	}
	
	public void updateEmptyFrames()
	{
		currentFrame++;

		// The counter wraps at total+18, so it takes the values 0 to total+18. With 10 frames that
		// is 29 steps, and readyToDraw is true for 10 of them.
		if( currentFrame >  VirtualRadarManager.getTotalFrameCount() + 18)
		{
			currentFrame = 0;
			currentAlpha = 255;
		}
	}
	
	public void updateTransparency()
	{
		int totalFrames = VirtualRadarManager.getTotalFrameCount();
		// The step uses integer division. With 10 frames it is 25, so alpha goes 255, 230, … 5,
		// then -20, which wraps back to 255.
		int alphaMinus = 255 / totalFrames;
		currentAlpha = currentAlpha - alphaMinus;
		
		
		if( currentAlpha < 0)
		{
			currentAlpha = 255;
		}

		color = Color.argb(currentAlpha, 255, 0, 0);
	}
	
}
