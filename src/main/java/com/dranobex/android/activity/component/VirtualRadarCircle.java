/*
 * Draws one radar pulse as a circle that grows around a center. Each drawn frame sets the radius
 * to MAP_CIRCLE_RADIUS plus a per-frame step times the frame number. The step comes from the trap
 * alert distance preference, so the last drawn frame reaches about that distance. Past the frame
 * count the circle is hidden until the shared counter wraps.
 */
package com.dranobex.android.activity.component;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.nokia.android.common.GeoCoordinate;
import com.nokia.android.mapping.MapCircle;
import com.nokia.android.mapping.MapFactory;
import com.nokia.android.mapping.MapObject;
import com.dranobex.android.manager.VirtualRadarManager;
import com.dranobex.android.util.GeographicUtils;

public class VirtualRadarCircle extends VirtualRadar
{
	private GeoCoordinate center;
	private MapCircle radarCircle;
	private SharedPreferences sharedPreferences;
	private final double MAP_CIRCLE_RADIUS = 1;
	private double circleAnimationIncrement;
	private int totalFrameCount;
	

	
	public VirtualRadarCircle(SharedPreferences sharedPreferences)
	{
		color = Color.RED;
		this.sharedPreferences = sharedPreferences;
		calculateIncrementPerFrame();		
	}
	
	private void calculateIncrementPerFrame()
	{
		float traprange = sharedPreferences.getFloat("preferencetrapalertdistance", 3.0f);
		double meters = traprange / 10.0f;
		// With miles chosen, the 0.3 is treated as miles (about 0.48 km), giving roughly 483 m
		// after the × 1000.
		boolean displaymiles = sharedPreferences.getBoolean("preferencemapoptionsdisplaymiles", true);
		if (displaymiles)
		{
			meters = GeographicUtils.milesToKilometers(meters);
		}
		meters = meters * 1000;
						
		// The full distance is split evenly over the frames. For example, 483 m over 20 frames is
		// about 24 m per frame.
		circleAnimationIncrement = (meters / VirtualRadarManager.getTotalFrameCount());
	}
	
	@Override
	public void createRadar(GeoCoordinate lastLocation)
	{
		// Only the first call builds the circle, and later calls keep the existing center.
		// updatePosition is what moves it.
		if(radarCircle == null)
		{
			center = lastLocation;
			radarCircle = MapFactory.createMapCircle(MAP_CIRCLE_RADIUS, center);
			radarCircle.setVisible(false);
			radarCircle.setLineWidth(8);
			radarCircle.setFillColor(Color.TRANSPARENT);
		}
		
	}
	
	
	@Override
	public GeoCoordinate getPosition()
	{
		return center;
	};
	
	@Override
	public void animateFrame()
	{
		try
		{
			if(radarCircle != null)
			{
				if(currentFrame <= VirtualRadarManager.getTotalFrameCount())
				{
					// The step is recomputed on every frame, so a changed distance or unit
					// preference takes effect on the next frame.
					calculateIncrementPerFrame();
					
					radarCircle.setLineColor(color);
					// The radius grows linearly. At frame n it is 1 plus n steps.
					radarCircle.setRadius(MAP_CIRCLE_RADIUS + (circleAnimationIncrement * currentFrame));
					radarCircle.setCenter(center);
	
					
					radarCircle.setVisible(true);
				}
				else
				{
					radarCircle.setVisible(false);
				}
	
				// This check runs before the increment. After the wrap, the next drawn frame is
				// therefore 1, not 0.
				if( currentFrame > VirtualRadarManager.getTotalFrameCount() + 18)
				{
					currentFrame = 0;
					currentAlpha = 255;
				}
	
				currentFrame++;
			}
		}
		catch (NullPointerException e)
		{
			// A null pointer during the update restarts the cycle with the circle hidden instead
			// of letting the exception escape.
			this.reset();
		}

	}
	
	@Override
	public void updatePosition(GeoCoordinate geoCoordinate)
	{
		center = geoCoordinate;
	}

	@Override
	public void updateFacing(double bearing)
	{
		//no-op
	}
	
	public MapObject getMapObject()
	{
		return radarCircle;
	}

	@Override
	public void reset()
	{
		this.currentFrame = 0;
		this.currentAlpha = 255;
		radarCircle.setVisible(false);
	}
}
