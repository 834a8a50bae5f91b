/*
 * Draws the TrapManager's traps on the map, rings those set as animated, and reports the traps
 * under a tap. draw refetches the snapshot only when MapUtil says the map moved or zoomed, or
 * after forceUpdate clears it. Each icon's screen rectangle comes from getBounds, which both draw
 * and onTap use. Drawables are cached by resource id and their bounds are reset before each use.
 */
package com.dranobex.android.app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.dranobex.android.app.TrapManager;
import com.dranobex.android.app.UserLoginException;
import com.dranobex.android.model.Trap;

import java.util.ArrayList;

/**
 * Draws every trap of the TrapManager that lies in view, rings the traps set as animated, and
 * reports the traps under a tap to the listener.
 */
public class DynamicTrapsOverlay extends Overlay
{
	private final Context context;
	private final TrapListener listener;
	private final TrapManager trapManager;
	/**
	 * Traps sharing a type and confidence share one Drawable, whose bounds are set again just
	 * before each draw.
	 */
	private final SparseArray<Drawable> icons = new SparseArray<Drawable>();
	private final MapUtil mapUtil = new MapUtil();
	/**
	 * Null until the first draw and after forceUpdate; onTap ignores taps while it is null.
	 */
	private ArrayList<Trap> traps;
	private ArrayList<Trap> animated = new ArrayList<Trap>();

	public DynamicTrapsOverlay(Context context, TrapListener listener) throws UserLoginException
	{
		this.context = context;
		this.listener = listener;
		this.trapManager = TrapManager.getInstance();
	}

	/** Takes the traps afresh from the TrapManager at the next draw. */
	public void forceUpdate()
	{
		traps = null;
	}

	public void setAnimated(ArrayList<Trap> traps)
	{
		// A copy, so later changes to the caller's list have no effect here.
		animated = new ArrayList<Trap>(traps);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		// hasMoved records the centre and zoom on every call, so only a real change or a missing
		// snapshot triggers a refetch.
		if (mapUtil.hasMoved(mapView, traps == null))
		{
			traps = trapManager.getTraps();
		}
		Rect view = new Rect(0, 0, mapView.getWidth(), mapView.getHeight());
		Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
		ring.setColor(Color.RED);
		ring.setStyle(Paint.Style.STROKE);
		ring.setStrokeWidth(4);
		// Runs from 0 to 1 over each second: at 250 ms the alpha is 191 and the radius is 0.625 of
		// the icon width.
		float pulse = (System.currentTimeMillis() % 1000) / 1000f;
		for (Trap trap : traps)
		{
			Drawable icon = getIcon(trap);
			Rect bounds = getBounds(trap, icon, mapView.getProjection());
			// The test uses the icon's rectangle, so an icon that is only partly on screen is
			// still drawn.
			if (!Rect.intersects(bounds, view))
			{
				continue;
			}
			// The ring is drawn before the icon, so the icon stays on top.
			if (isAnimated(trap))
			{
				ring.setAlpha((int) (255 * (1 - pulse)));
				canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() * (0.5f + pulse / 2), ring);
			}
			icon.setBounds(bounds);
			icon.draw(canvas);
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView)
	{
		if (traps == null)
		{
			return false;
		}
		Projection projection = mapView.getProjection();
		// The tap is turned into screen pixels so it can be compared with the icon rectangles.
		Point tap = projection.toPixels(p, null);
		ArrayList<Trap> hit = new ArrayList<Trap>();
		for (Trap trap : traps)
		{
			// Every icon containing the point is collected, so stacked traps are all reported.
			if (getBounds(trap, getIcon(trap), projection).contains(tap.x, tap.y))
			{
				hit.add(trap);
			}
		}
		// Returning false leaves the tap to other overlays.
		if (hit.isEmpty() || listener == null)
		{
			return false;
		}
		listener.onTap(hit);
		return true;
	}

	/** The icon's bottom edge is centred on the trap's position. */
	private Rect getBounds(Trap trap, Drawable icon, Projection projection)
	{
		// GeoPoint takes microdegrees: 51.5 becomes 51500000, and the cast truncates any fraction.
		Point point = projection.toPixels(new GeoPoint((int) (trap.getLat() * 1E6), (int) (trap.getLng() * 1E6)), null);
		int width = icon.getIntrinsicWidth();
		// The right edge uses width - width/2 so odd widths keep every pixel: with width 25 the
		// icon spans x-12 to x+13.
		return new Rect(point.x - width / 2, point.y - icon.getIntrinsicHeight(), point.x + width - width / 2, point.y);
	}

	private Drawable getIcon(Trap trap)
	{
		int id = TrapManager.getIconResourceId(trap);
		Drawable icon = icons.get(id);
		if (icon == null)
		{
			icon = context.getResources().getDrawable(id, null);
			icons.put(id, icon);
		}
		return icon;
	}

	private boolean isAnimated(Trap trap)
	{
		for (Trap t : animated)
		{
			// Matching by id lets a refreshed Trap object for the same id still animate.
			if (t.getId() == trap.getId())
			{
				return true;
			}
		}
		return false;
	}
}
