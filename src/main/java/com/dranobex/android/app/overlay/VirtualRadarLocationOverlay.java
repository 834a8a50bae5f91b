package com.dranobex.android.app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;
import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.util.GeographicUtils;
import com.dranobex.android.util.UtmCoordinate;

/**
 * Replaces the standard location marker with an icon plus a pulsing red arc that marks the radar
 * sector.
 */
public class VirtualRadarLocationOverlay extends MyLocationOverlay
{
	private Location lastFix;
	private Drawable userIcon;

	private Context context;
	private long lastUpdate;
	
	private boolean showOverlay = true;
	private String LOGNAME = "VirtualRadarLocationOverlay";
	
	private double animationScale;
	private static long frameRate = 100; // 10 updates per second
	
	private int arc;
	private double radius;
	private double bearing;

	public VirtualRadarLocationOverlay(Context _context, MapView mapView, int _arc, double _radius, double _bearing)
	{		
		super(_context, mapView);
		
		this.arc = _arc;
		this.radius = _radius;
		setBearing(_bearing);
		
		context = _context;
		
		userIcon = _context.getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
		
		lastUpdate = 0;
	}
	
	public void enableOverlay()
	{
		showOverlay = true;
	}
	
	public void disableOverlay()
	{
		showOverlay = false;		
	}
	
	
	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) 
	{
		// Nothing is drawn unless both the global switch and this overlay's own flag are on.
		if (Defaults.ENABLE_OVERLAY && showOverlay)
		{
			// Convert current location
			Projection projection = mapView.getProjection();
			Point point = projection.toPixels(myLocation, null);

			// Icon size
			int width = userIcon.getIntrinsicWidth();
			int height = userIcon.getIntrinsicHeight();

			// Draw the icon
			userIcon.setBounds(point.x - width / 2, point.y - height / 2, point.x + width / 2, point.y + height / 2);
			userIcon.draw(canvas);

			// Get current location in format used by conversion functions
			UtmCoordinate coord = GeographicUtils.convertToUTM(myLocation.getLatitudeE6() / 1E6, myLocation.getLongitudeE6() / 1E6);
			
			// Add the radius
			coord.setEasting(coord.getEasting() + radius * 1000);

			// Convert to ll (this returns lat/lng)
			double[] llOnCircle = GeographicUtils.convertToLL(coord);
			
			// Convert the point on the circle to screen pixels
			Point pointOnCircle = projection.toPixels(new GeoPoint((int)(llOnCircle[0] * 1E6), (int) (llOnCircle[1] * 1E6)), null);
			
			// Do a simple animation
	
			int deltaSize = Math.abs(point.x - pointOnCircle.x);
			// Clamped to 20..150 px, so the arc stays visible when zoomed out and bounded when
			// zoomed in.
			if (deltaSize > 150)
				deltaSize = 150;
			if (deltaSize < 20)
				deltaSize = 20;

			// This is a two-second cycle. The scale ramps from 0 to 0.9995, so a 100 px radius
			// grows from 0 to 99 and then restarts.
			int frame = (int) (System.currentTimeMillis() % 2000);

			animationScale = frame * 0.0005;
				
			deltaSize = (int) (deltaSize * animationScale);

			RectF ovalsize = new RectF();
			ovalsize.set(point.x - deltaSize, point.y - deltaSize, point.x + deltaSize, point.y + deltaSize);

			// Render the circle
			Paint p = new Paint();
			p.setColor(Color.RED);
			p.setAlpha(60);
			p.setStrokeWidth(15);
			p.setStyle(Paint.Style.STROKE);
			
			// The sweep is centred on the bearing. arc / 2 is integer division, so an arc of 45
			// starts 22 degrees before it.
			canvas.drawArc(ovalsize, (float) (bearing - (arc / 2)), arc, false, p);

		}
	}


	/**
	 * @return the bearing
	 */
	public double getBearing()
	{
		return bearing;
	}

	/**
	 * @param bearing the bearing to set
	 */
	public void setBearing(double bearing)
	{
	    // Make sure the bearing between 0 and 360, and then offset by 90 degrees to account for "east is 90, not 0, problem
	    
		this.bearing = ((bearing + 360 ) % 360) - 90;
	}

	/**
	 * @return the arc
	 */
	public int getArc()
	{
		return arc;
	}

	/**
	 * @param arc the arc to set
	 */
	public void setArc(int arc)
	{
		this.arc = arc;
	}

	/**
	 * @return the radius
	 */
	public double getRadius()
	{
		return radius;
	}

	/**
	 * @param radius the radius to set
	 */
	public void setRadius(double radius)
	{
		this.radius = radius;
	}
}
