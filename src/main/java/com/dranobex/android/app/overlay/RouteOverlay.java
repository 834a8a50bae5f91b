/*
 * Draws a fixed route as magenta segments and milestone icons, and lets the user pick a step to
 * see its description. Step points get icons but never become segment ends, so each segment joins
 * successive non-step points. A tapped step icon becomes the active step, and its info marker is
 * drawn at its position. A later tap inside that marker notifies the listener. Draw records the
 * marker's bounds and onTap reads them, so the marker can be tapped only after a draw has placed
 * it.
 */
package com.dranobex.android.app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.dranobex.android.R;
import com.dranobex.android.model.Route;
import com.dranobex.android.model.RoutePoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class RouteOverlay extends Overlay {

    private static final String LOGNAME = "RouteOverlay";
    
    /**
     * Shifts each milestone icon 6 pixels right; onTap applies the same shift, so hit areas match
     * the drawn icons.
     */
    private final static int ICON_X_OFFSET = 6;
    
    private Context context;
    
    private Route route;
    
    private Drawable drawable;
    
    /**
     * hasActive guards active and markerBounds; once it is cleared, both keep their old values but
     * are ignored.
     */
    private boolean hasActive;
    private RoutePoint active;
    /**
     * Screen-pixel bounds of the last drawn info marker, set only during draw.
     */
    private RectF markerBounds;
	
	private ArrayList<OverlayItem> items;
	
	private RouteStepClickListener listener;
	
	public RouteOverlay(Context context, Route route, RouteStepClickListener listener){
		this.route = route;
		this.context = context;
		this.listener = listener;
		drawable = context.getResources().getDrawable(R.drawable.milestone);
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow){
		canvas.drawColor(Color.TRANSPARENT);
		
		Projection projection = mapView.getProjection();
		
		
		// This guard is needed because the first next() below throws NoSuchElementException on an
		// empty list.
		if(route.getPoints().size() >= 1){
			
			// Magenta at alpha 40 of 255, with 8-pixel round-capped strokes; the miter limit does
			// not apply to round joins.
			Paint segmentPaint = new Paint();
			segmentPaint.setColor(Color.MAGENTA);
			segmentPaint.setAlpha(40);
			segmentPaint.setStrokeWidth(8);
			segmentPaint.setStrokeMiter(45);
			segmentPaint.setAntiAlias(true);
			segmentPaint.setStrokeJoin(Join.ROUND);
			segmentPaint.setStyle(Style.STROKE);
			segmentPaint.setDither(true);
			segmentPaint.setStrokeCap(Cap.ROUND);
			LinkedList<RoutePoint> points = route.getPoints();
			Iterator<RoutePoint> iter = points.iterator();
			
			// The first point always starts the line, whatever its type.
			RoutePoint fromRoutePoint = iter.next();
			while (iter.hasNext()) {
				RoutePoint toRoutePoint = iter.next();
				// A step point is drawn as an icon and leaves fromRoutePoint unchanged, so the
				// line bridges over it: for points L1, S, L2, one segment L1 to L2 is drawn.
				if(toRoutePoint.getType() == RoutePoint.Type.STEP){
					GeoPoint to = new GeoPoint((int)(toRoutePoint.getLatitude()*1E6),(int)(toRoutePoint.getLongitude()*1E6));
					Point toDraw = projection.toPixels(to, null);
					
					// The info marker is drawn before the icon, so the icon paints over it; the
					// marker's bounds are stored for the next tap test.
					if(hasActive && toRoutePoint.getId() == active.getId()){
						MapOverlayInfoMarker marker = new MapOverlayInfoMarker(context, toRoutePoint.getDescription());
						// A 10-pixel square at the point is passed as the marker's bounds.
						Rect rect = new Rect(toDraw.x, toDraw.y, toDraw.x+10, toDraw.y+10);
						marker.setBounds(rect);
						marker.draw(canvas);
						markerBounds = marker.getActiveWrapperBounds();
					}
					
					
					int xOffset = drawable.getIntrinsicWidth();
			        int yOffset = drawable.getIntrinsicHeight();

			        // The icon's bottom centre sits on the point, shifted 6 pixels right: a 20×30
			        // icon at (100,200) spans 96 to 116 across and 170 to 200 down.
			        drawable.setBounds(toDraw.x - (xOffset/2) + ICON_X_OFFSET,
			                        toDraw.y - yOffset,
			                        toDraw.x + (xOffset/2) + ICON_X_OFFSET,
			                        toDraw.y);
			        drawable.draw(canvas);
					
				}else{
					// Both ends are projected again each frame, so the segments follow pans and
					// zooms.
					GeoPoint from = new GeoPoint((int)(fromRoutePoint.getLatitude()*1E6),(int)(fromRoutePoint.getLongitude()*1E6));
					GeoPoint to = new GeoPoint((int)(toRoutePoint.getLatitude()*1E6),(int)(toRoutePoint.getLongitude()*1E6));
					
					Point fromPoint = projection.toPixels(from, null);
					Point toPoint = projection.toPixels(to, null);
					
					Path p = new Path();
					p.moveTo(fromPoint.x, fromPoint.y);
					p.lineTo(toPoint.x, toPoint.y);
					
					canvas.drawPath(p, segmentPaint);
					fromRoutePoint = toRoutePoint;
				}
			}
		}
	}

	private double distance(Point one, Point two){
		return Math.sqrt(Math.pow(one.x - two.x, 2) + Math.pow(one.y - two.y, 2));
	}
	
	protected OverlayItem createItem(int i) {
	      return(items.get(i));
	}
	 
	public int size() {
		return (items.size());
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mv){
		Projection projection = mv.getProjection();
		Point tapPoint = projection.toPixels(p, null);
		
		// A marker tap needs all four conditions; with no listener, the tap falls through to the
		// icon test instead.
		if(hasActive && markerBounds != null && markerBounds.contains(tapPoint.x, tapPoint.y) && listener != null){
			listener.onRouteStepSelected(active);
		}else{
			LinkedList<RoutePoint> points = route.getPoints();
			Iterator<RoutePoint> iter = points.iterator();
			
			while(iter.hasNext()){	
				RoutePoint routePoint = iter.next();
				GeoPoint point = new GeoPoint((int)(routePoint.getLatitude()*1E6),(int)(routePoint.getLongitude()*1E6));
				Point toDraw = projection.toPixels(point, null);
				// Rebuilds the icon rectangle exactly as draw sets it.
				Rect rect = new Rect(
						toDraw.x - (drawable.getIntrinsicWidth()/2) + ICON_X_OFFSET,
						toDraw.y - drawable.getIntrinsicHeight(),
						toDraw.x + (drawable.getIntrinsicWidth()/2) + ICON_X_OFFSET,
						toDraw.y);
				
				if(rect.contains(tapPoint.x, tapPoint.y)){
					// Hits on the rectangles of non-step points are ignored and the search goes
					// on; the first step hit in route order wins.
					if(routePoint.getType() == RoutePoint.Type.STEP){
						active = routePoint;
						hasActive = true;
						return(super.onTap(p,mv));
					}
				}
			}
			// A tap that hits no step icon clears the selection, which hides the marker on the
			// next draw.
			hasActive = false;
		}
		return(super.onTap(p,mv));
	}

}
