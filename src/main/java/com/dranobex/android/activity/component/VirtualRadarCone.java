/*
 * Draws a 60-degree arc centred on the current bearing that moves outward frame by frame, like a
 * sweeping radar cone. Each drawn frame rebuilds the polyline from the center, the facing, and a
 * distance that grows with the frame number and a fixed simulated speed. The class keeps its own
 * frame counter, alpha and color, and its overrides of the counter and transparency methods use
 * them. A lock keeps the center steady while the arc's points are computed.
 */
package com.dranobex.android.activity.component;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.nokia.android.common.GeoCoordinate;
import com.nokia.android.mapping.MapFactory;
import com.nokia.android.mapping.MapObject;
import com.nokia.android.mapping.MapPolyline;
import com.dranobex.android.manager.VirtualRadarManager;

public class VirtualRadarCone extends VirtualRadar
{
	private final double CONE_DISTANCE = 0.0;
	private final double TOTAL_DISTANCE = 0.0006;
	private final double CONE_SPEED_MODIFIER = 5.1;
	private GeoCoordinate center;
	private MapPolyline radarArc;

	/**
	 * These fields hide the inherited fields of the same names. Every method in this class reads
	 * and writes these copies instead.
	 */
	private int currentFrame = 0;
	private int currentAlpha = 255;

	private double numSpeedIncrements = 1;
	// simulated speed
	private double currentSpeed = 20;
	private double facing;
	private final int NUMBER_POINTS_IN_ARC = 10;
	private final double NUMBER_DEGREES_IN_ARC = 60;
	private final Object lock = new Object();
	private int color;
	

	
	public VirtualRadarCone(SharedPreferences sharedPreferences)
	{
		super();
		// The arc starts fully transparent, so it stays invisible until updateTransparency sets an
		// alpha.
		color = Color.argb(0, 255, 0, 0);
	}
	
	@Override
	public void createRadar(GeoCoordinate lastLocation)
	{
		
		if(radarArc == null)
		{
			center = lastLocation;
			radarArc = MapFactory.createMapPolyline();
			radarArc.setVisible(false);
			
			
			
		}
	}
	
	public void updateTransparency()
	{
		int totalFrames = VirtualRadarManager.getTotalFrameCount();
		int alphaMinus = 255 / totalFrames;
		currentAlpha = currentAlpha - alphaMinus;

		if (currentAlpha < 0)
		{
			currentAlpha = 255;
		}

		color = Color.argb(currentAlpha, 255, 0, 0);
	}
	
	@Override
	public void animateFrame()
	{
		try
		{

			if (radarArc != null)
			{

				// This uses <=, like readyToDraw here, so frames up to and including the total are
				// drawn.
				if (currentFrame <= VirtualRadarManager.getTotalFrameCount())
				{
					
					setupArcPoints();
					
					radarArc.setLineColor(color);
					radarArc.setLineWidth(8);
					radarArc.setVisible(true);
				}
				else
				{
					radarArc.setVisible(false);
				}

				if (currentFrame > VirtualRadarManager.getTotalFrameCount() + 18)
				{
					currentFrame = 0;
					currentAlpha = 255;
				}

				currentFrame++;
			}
		}
		catch (NullPointerException e)
		{
			this.reset();
			this.createRadar(center);

		}

	}
	
	@Override
	public void updatePosition(GeoCoordinate geoCoordinate)
	{
		synchronized(lock){
			center = geoCoordinate;
		}
	}

	@Override
	public void updateFacing(double bearing)
	{
		facing = bearing;
		
	}
	
	public MapObject getMapObject()
	{
		return radarArc;
	}
	
	@Override
	public void reset()
	{
		this.currentFrame = 0;
		this.currentAlpha = 255;
		radarArc.setVisible(false);

		
	}
	
	private void setupArcPoints()
	{
		int numFrames = VirtualRadarManager.getTotalFrameCount();

		calculateSpeedModifier();

		double degreesToIncrement = NUMBER_DEGREES_IN_ARC / NUMBER_POINTS_IN_ARC;
		// Points run from facing-30 to facing+30 in 6-degree steps, which gives 11 points and 10
		// segments.
		double degreeStart = facing - (NUMBER_DEGREES_IN_ARC / 2);
		radarArc.clearPoints();

		double individualDistance = CONE_DISTANCE / numFrames;
		// CONE_DISTANCE adds nothing here, so at frame n the distance is 0.0006 × n / total.
		individualDistance += (TOTAL_DISTANCE / numFrames) * currentFrame;

		// At the simulated speed of 20, the factor is 5.1 × 2 = 10.2. The last frame therefore
		// reaches 0.00612 degrees.
		double adjustedDistance = individualDistance * (CONE_SPEED_MODIFIER * numSpeedIncrements);
		// This takes the same lock as updatePosition, so the center cannot change partway through
		// building the arc.
		synchronized (lock)
		{

			for (int p = 0; p <= NUMBER_POINTS_IN_ARC; p++)
			{
				// Cosine feeds latitude and sine feeds longitude, so bearing 0 points north and 90
				// points east. The offset is added in raw degrees.
				double latitude = center.getLatitude() + adjustedDistance * Math.cos(Math.toRadians((p * degreesToIncrement) + degreeStart));
				double longitude = center.getLongitude() + adjustedDistance * Math.sin(Math.toRadians((p * degreesToIncrement) + degreeStart));
				GeoCoordinate point = MapFactory.createGeoCoordinate(latitude, longitude);
				radarArc.addPoint(point);
			}
		}
	}
	
	private void calculateSpeedModifier()
	{
		// With the fixed speed of 20, this always gives 2.
		numSpeedIncrements = (currentSpeed / 10);
	}
	
	@Override
	public GeoCoordinate getPosition()
	{
		return center;
	};
	
	@Override
	public boolean readyToDraw()
	{
		return currentFrame <= VirtualRadarManager.getTotalFrameCount();
	}
	
	@Override
	public void updateEmptyFrames()
	{
		currentFrame++;

		if (currentFrame > VirtualRadarManager.getTotalFrameCount() + 18)
		{
			currentFrame = 0;
			currentAlpha = 255;
		}
	}
}
