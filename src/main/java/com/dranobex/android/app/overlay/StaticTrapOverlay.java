/*
 * Draws one trap's icon on a map and reports taps on it. draw projects the trap's position (or the
 * map center when centered) to pixels and places the icon above that point, shifted left by
 * getIconOffset. onTap projects the tap and the trap, tests a box around the trap's point, and on
 * a hit gives the listener a one-element list. Both paths use the drawable loaded in the
 * constructor.
 */
package com.dranobex.android.app.overlay;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.dranobex.android.Defaults;
import com.dranobex.android.app.TrapManager;
import com.dranobex.android.model.Trap;

import java.util.ArrayList;

public class StaticTrapOverlay extends CustomOverlay
{
	private static final String LOGNAME = "StaticTrapsOverlay";

	private Resources resources;
	private ArrayList<OverlayItem> items;
	private TrapListener listener;
	private Trap trap;
	private boolean centered;
	/**
	 * Horizontal pixel shift used only for the tap hit box in onTap, not for drawing.
	 */
	private static final int ICON_X_OFFSET = -4;
	
	private Drawable drawable;

	public StaticTrapOverlay(Resources _resources, Trap _trap, TrapListener _listener, boolean _centered)
	{
		this.trap = _trap;
		this.resources = _resources;
		this.listener = _listener;
		this.items = new ArrayList<OverlayItem>();
		this.centered = _centered;

		this.drawable = _resources.getDrawable(TrapManager.getIconResourceId(_trap));
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		Projection projection = mapView.getProjection();
		
		// Degrees are scaled to microdegrees and truncated by the int cast, e.g. 12.3456789
		// becomes 12345678.
		GeoPoint g = new GeoPoint((int)(trap.getLat() * 1E6), (int)(trap.getLng() * 1E6));
		
		Point point = projection.toPixels(g, null);
		
		if(this.centered)
		{
			point = projection.toPixels(mapView.getMapCenter(), null);
		}
		
		// The icon's bottom edge sits on the point. With density 1.0, width 40 and point.x 100:
		// left = 72 and right = 112.
		int left = point.x - getIconOffset();
		int right = left + drawable.getIntrinsicWidth();
		int bottom = point.y;
		int top = bottom - drawable.getIntrinsicHeight();
		
		drawable.setBounds(new Rect(left, top, right, bottom));
		
		drawable.draw(canvas);
		
	}

	private Drawable getDrawableReference()
	{
		Drawable marker =this.resources.getDrawable(TrapManager.getIconResourceId(trap));
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		return marker;
	}
	
	

	protected OverlayItem createItem(int i)
	{
		return items.get(i);
	}

	public int size()
	{
		return items.size();
	}


	/**
	 * Densities up to 0.85 give 19, up to 1.2 give 28, and higher ones give 38.
	 */
	public static int getIconOffset()
	{
		float displayDensity = Defaults.DisplayDensity;
		
		if(displayDensity <= .85) 
		{
			return 19;
		}
		else if(displayDensity <= 1.2)
		{
			return 28;
		}
		else
		{
			return 38;
		}
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mv)
	{
		Projection projection = mv.getProjection();
		
		Point checkPoint = projection.toPixels(p, null);
		
		GeoPoint g = new GeoPoint((int)(trap.getLat() * 1E6), (int)(trap.getLng() * 1E6));
		Point point = projection.toPixels(g, null);
		
		// The box is the icon's width centered on the trap's x, moved by ICON_X_OFFSET and
		// extending the icon's height above the point. With width 40 it spans x-24 to x+16.
		Rect bounds = new Rect(
				point.x - (drawable.getIntrinsicWidth()/2) + ICON_X_OFFSET, 
				point.y - (drawable.getIntrinsicHeight()), 
				point.x + (drawable.getIntrinsicWidth()/2) + ICON_X_OFFSET, 
				point.y);
		
		if(bounds.contains(checkPoint.x, checkPoint.y))
		{
			//The point tapped was with in the image. 
			
			if(listener != null)
			{
				//Pass the tapped trap to the listener
				
				ArrayList<Trap> ts = new ArrayList<Trap>();
				
				ts.add(trap);

				listener.onTap(ts);
			}
					
		}
		
		

		// The superclass result is returned whether or not the tap hit the icon.
		return super.onTap(p, mv);
		
	}


	
}
