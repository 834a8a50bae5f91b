/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: a map view that
 * keeps a centre and a zoom, draws a plain background and then its overlays in order, pans on drag
 * and hands taps to its overlays.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup
{
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite;
	private boolean traffic;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private ZoomControls zoomControls;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MapController getController()
	{
		return controller;
	}

	public Projection getProjection()
	{
		return projection;
	}

	public List<Overlay> getOverlays()
	{
		return overlays;
	}

	public GeoPoint getMapCenter()
	{
		return center;
	}

	public int getZoomLevel()
	{
		return zoom;
	}

	/** @return the latitude shown from top to bottom edge, in microdegrees */
	public int getLatitudeSpan()
	{
		return projection.fromPixels(0, 0).getLatitudeE6() - projection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	/** @return the longitude shown from left to right edge, in microdegrees */
	public int getLongitudeSpan()
	{
		return projection.fromPixels(getWidth(), 0).getLongitudeE6() - projection.fromPixels(0, 0).getLongitudeE6();
	}

	public void setSatellite(boolean on)
	{
		satellite = on;
		invalidate();
	}

	public void setTraffic(boolean on)
	{
		traffic = on;
		invalidate();
	}

	/** @return +/- buttons that zoom this map; the caller places them */
	public View getZoomControls()
	{
		if (zoomControls == null)
		{
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(v -> controller.setZoom(zoom + 1));
			zoomControls.setOnZoomOutClickListener(v -> controller.setZoom(zoom - 1));
		}
		return zoomControls;
	}

	public void displayZoomControls(boolean takeFocus)
	{
		getZoomControls().setVisibility(View.VISIBLE);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		canvas.drawColor(satellite ? Color.rgb(70, 90, 60) : traffic ? Color.rgb(236, 232, 222) : Color.rgb(242, 239, 233));
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
		{
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				downX = lastX = x;
				downY = lastY = y;
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				dragging |= Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (dragging)
				{
					Point c = projection.toPixels(center, null);
					controller.setCenter(projection.fromPixels(c.x - (int) (x - lastX), c.y - (int) (y - lastY)));
					lastX = x;
					lastY = y;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!dragging)
				{
					GeoPoint p = projection.fromPixels((int) x, (int) y);
					// Topmost overlay first, as the last drawn lies on top.
					List<Overlay> list = new ArrayList<Overlay>(overlays);
					for (int i = list.size() - 1; i >= 0 && !list.get(i).onTap(p, this); i--)
					{
					}
					invalidate();
				}
				break;
		}
		return true;
	}
}
