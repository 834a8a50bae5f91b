/*
 * Draws the active recorded trip on a map and reports taps on its icons. Each draw first asks the
 * trip manager to reload points for the visible region when the map has moved. Then, holding the
 * trip's lock, it places summary and picture icons and joins path points with translucent blue
 * strokes, breaking the line at start-state points and skipping steps shorter than a few pixels.
 * While recording, the last drawn point is linked to the latest GPS fix if that fix is close on
 * screen. Taps are matched against non-path points by a degree threshold derived from the icon
 * width, and then forwarded to the listener.
 */
package com.dranobex.android.app.overlay;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.dranobex.android.R;
import com.dranobex.android.app.GPSManager;
import com.dranobex.android.app.GPSNotRunningException;
import com.dranobex.android.app.MyTripManager;
import com.dranobex.android.model.MyTrip;
import com.dranobex.android.model.MyTripPoint;
import com.dranobex.android.util.GeographicUtils;

import java.util.ArrayList;

public class MyTripOverlay extends Overlay {
	
	/**
	 * Remembers the last map position, so point reloads happen only when the view moves.
	 */
	private MapUtil mapUtil;
	
	/**
	 * Horizontal pixel shift added to every icon's bounds; zero keeps each icon centred on its
	 * point.
	 */
	private final static int ICON_X_OFFSET = 0;
    private static final String LOGNAME = "MyTripOverlay";
	
    /**
     * Path steps of this many pixels or fewer are not drawn; the line waits until a later point is
     * farther from the last drawn one.
     */
    private static final int MIN_PIXEL_SPREAD = 4;
    /**
     * The live segment to the current location is drawn only when it is shorter than this many
     * pixels, so a distant fix does not produce a long jump.
     */
    private static final int MAX_PIXEL_SPREAD_FOLLOW = 10;
    
	private ArrayList<OverlayItem> items;
	
	private Drawable picPoint;
	private Drawable summaryPoint;
	
	private MyTripsPointListener listener;
	
	/**
	 * Both icons are fetched once here and reused, with their bounds reset before each draw.
	 */
	public MyTripOverlay(Resources resources, MyTripsPointListener listener){
		this.listener = listener;
		picPoint = resources.getDrawable(R.drawable.picturemilestone);
		summaryPoint = resources.getDrawable(R.drawable.tripicon);
		mapUtil = new MapUtil();
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow){
		
		// Check if the mapview has moved
		//   If it has then reload the trip in the new region
		
		Projection projection = mapView.getProjection();
		MyTrip trip = MyTripManager.getInstance().getActiveTrip();
		
		if(MyTripManager.getInstance().isLoaded() && trip != null){
			
			boolean update = mapUtil.hasMoved(mapView, false);
			
			if(update){
				
				// Load the trip
				double spanLon = mapView.getLongitudeSpan() / 1E6;
				double mapLat = (double) mapView.getMapCenter().getLatitudeE6() / 1E6;
				double mapLon = (double) mapView.getMapCenter().getLongitudeE6() / 1E6;
				
				double rightLon = mapLon + spanLon;
				double miles = GeographicUtils.kilometersToMiles(GeographicUtils.geographicDistance(mapLat, mapLon, mapLat, rightLon) / 1000.0);
				
				Log.i(LOGNAME, "Loading MyTrips Points: radius:" + miles);
				MyTripManager.getInstance().loadTripPoints(trip.getTripId(), mapLat, mapLon, Math.ceil(miles), mapView.getZoomLevel());
				
			}
			
			// A fresh paint is built every frame: blue at alpha 40 of 255, with 6-pixel
			// round-capped strokes.
			Paint segmentPaint = new Paint();
			segmentPaint.setColor(Color.BLUE);
			segmentPaint.setAlpha(40);
			segmentPaint.setStrokeWidth(6);
			segmentPaint.setAntiAlias(true);
			segmentPaint.setStrokeJoin(Join.ROUND);
			segmentPaint.setStyle(Style.STROKE);
			segmentPaint.setDither(true);
			segmentPaint.setStrokeCap(Cap.ROUND);
			
			ArrayList<MyTripPoint> pathPoints = new ArrayList<MyTripPoint>();
			
			// The point list is walked under the trip's monitor, which only excludes other code
			// that synchronizes on the same trip object.
			synchronized(trip){
				
				for(MyTripPoint tp: trip.getPoints()){
					// Icons are drawn at once in list order, while type 0 points are collected so
					// that the line is drawn afterwards, over the icons.
					switch(tp.getType()){
					case 0:
						// Path point
						pathPoints.add(tp);
						break;
					case 1:
						// Summary Point
						GeoPoint point = new GeoPoint( (int)(tp.getLat()*1E6), (int)(tp.getLon()*1E6));
						Point drawPoint = projection.toPixels(point, null);
						
						int xOffset = summaryPoint.getIntrinsicWidth();
						int yOffset = summaryPoint.getIntrinsicHeight();
						
						// The bounds anchor the icon's bottom centre on the point: a 20×30 icon at
						// pixel (100,200) gets left 90, top 170, right 110, bottom 200.
						summaryPoint.setBounds(drawPoint.x - (xOffset/2) + ICON_X_OFFSET,
						                drawPoint.y - yOffset,
						                drawPoint.x + (xOffset/2) + ICON_X_OFFSET,
						                drawPoint.y);
						summaryPoint.draw(canvas);
						break;
					case 2:
						// Picture Point
						point = new GeoPoint( (int)(tp.getLat()*1E6), (int)(tp.getLon()*1E6));
						drawPoint = projection.toPixels(point, null);
						
						xOffset = picPoint.getIntrinsicWidth();
						yOffset = picPoint.getIntrinsicHeight();
						
						picPoint.setBounds(drawPoint.x - (xOffset/2) + ICON_X_OFFSET,
						                drawPoint.y - yOffset,
						                drawPoint.x + (xOffset/2) + ICON_X_OFFSET,
						                drawPoint.y);
						picPoint.draw(canvas);
						break;
					}
					
				}
				
				// Draw Path Points
				// First Point
				if(pathPoints.size() > 0){
					// The first path point only seeds the line's start; its state is never
					// checked.
					MyTripPoint tp = pathPoints.get(0);
					
					GeoPoint fromPoint = new GeoPoint((int)(tp.getLat()*1E6),(int)(tp.getLon()*1E6));
					
					Point from = projection.toPixels(fromPoint, null);
					
					
					for(int x = 0; x < pathPoints.size()-1; x++){
						tp = pathPoints.get(x+1);
						GeoPoint toPoint = new GeoPoint((int)(tp.getLat()*1E6),(int)(tp.getLon()*1E6));
						Point to = projection.toPixels(toPoint, null);
						
						// If start point..
						if(tp.getState().equals("S")){
							from = to;
						}else{
							// The cursor moves only after a stroke, so short steps add up: from
							// (0,0), a point at (3,0) is skipped, and a later one at (5,0) draws
							// (0,0) to (5,0).
							if(distance(from, to) > MIN_PIXEL_SPREAD){
								Path path = new Path();
								path.moveTo(from.x, from.y);
								path.lineTo(to.x, to.y);
								canvas.drawPath(path, segmentPaint);
								from = to;
							}
						}
					}
					
					// Links the last drawn cursor, not the last stored point, to the latest fix.
					if(MyTripManager.getInstance().isRecording()){
						// Draw the current location to the last point
						
						try {
							Location location = GPSManager.getInstance().getLastLocation();
					    	if(location != null){
					    		GeoPoint myPoint = new GeoPoint((int)(location.getLatitude()*1E6),(int)(location.getLongitude()*1E6));
					    		Point myPosition = projection.toPixels(myPoint, null);
					    		if(distance(from, myPosition) < MAX_PIXEL_SPREAD_FOLLOW){
					    			Path path = new Path();
					    			path.moveTo(from.x, from.y);
					    			path.lineTo(myPosition.x, myPosition.y);
					    			canvas.drawPath(path, segmentPaint);
					    		}
					    	}
						} catch (GPSNotRunningException e) {
							Log.e(LOGNAME, "MyTrips Recording but GPS isn't running");
						}
						

					}
				}
			}
			
			
		}
		
		// Runs whether or not a trip was drawn.
		super.draw(canvas, mapView, shadow); 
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
		// Degrees of longitude per screen pixel; e.g. a 0.48° span across 480 pixels gives 0.001.
		double pixelDiffX = (double)mv.getLongitudeSpan() / 1E6 / (double)mv.getWidth();
		// The icon's minimum width in degrees serves as the tap radius: 32 pixels × 0.001 =
		// 0.032°.
		double threshold = (double)picPoint.getMinimumWidth()*pixelDiffX;
		
		MyTrip trip = MyTripManager.getInstance().getActiveTrip();
		
		if(MyTripManager.getInstance().isLoaded() && trip != null){
			
			for(MyTripPoint tp: trip.getPoints()){
				// No Path Points
				if(tp.getType() == 0){
					continue;
				}
				
				// Straight-line distance in raw degrees between this point and the tap.
				double distance = Math.sqrt(Math.pow(tp.getLat() - ((double)p.getLatitudeE6()/1E6), 2.0D) + Math.pow(tp.getLon() - ((double)p.getLongitudeE6()/1E6), 2.0D));
				// Only the first matching non-path point in list order is reported; the listener
				// may be null, and in every case the result comes from the base class.
				if(distance < threshold){
					if(listener != null){
						listener.onTap(tp);
					}
					return(super.onTap(p,mv));
				}
			}
		}
		return(super.onTap(p,mv));
	}

}
