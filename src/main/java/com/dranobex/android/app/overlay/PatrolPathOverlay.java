/*
 * Draws coloured patrol paths held by the patrol manager and asks it for fresh points around the
 * visible map. A reload is requested when the view has moved, or when more than sixty seconds have
 * passed since the last request. Both loading and drawing happen only while the "MAPDISPLAYPATROL"
 * preference is on, and it defaults to true. Each path with a base colour is drawn as one growing
 * polyline, thinned by a minimum pixel step.
 */
package com.dranobex.android.app.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.dranobex.android.app.PatrolManager;
import com.dranobex.android.model.PatrolPath;
import com.dranobex.android.model.PatrolPoint;
import com.dranobex.android.util.GeographicUtils;

import java.util.ArrayList;

public class PatrolPathOverlay extends Overlay {

    private static final String LOGNAME = "PatrolPathOverlay";
    
    private MapUtil mapUtil;
    
    private Context context;
    
    private static final int MIN_PIXEL_SPREAD = 4;
    
    private ArrayList<OverlayItem> items;
    
    /**
     * Milliseconds of the last load request; starting at zero makes the first draw count as stale.
     */
    private long lastUpdateTime;
    
    public PatrolPathOverlay(Context context) {
        mapUtil = new MapUtil();
    	this.context = context;
        lastUpdateTime = 0;
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow){
    	
    	canvas.drawColor(Color.TRANSPARENT);
    	
    	Projection projection = mapView.getProjection();
    	
    	// The list is read before any reload request, so this frame draws whatever the manager
    	// held at this moment.
    	ArrayList<PatrolPath> paths = PatrolManager.getInstance().getPaths();
    	
    	
    	boolean update = mapUtil.hasMoved(mapView, false);
    	
    	if(!update){
    		// Whole seconds since the last request; integer division means at least 61000 ms must
    		// pass, since 60999 ms gives 60, which is not above 60.
    		long timeDiff = (System.currentTimeMillis() - lastUpdateTime)/1000;
    		if(timeDiff > 60){
    			update = true;
    		}
    	}
    	
    	SharedPreferences sharedPrefs = context.getSharedPreferences("DranobexMapSettings", Context.MODE_PRIVATE);
		boolean showPath = sharedPrefs.getBoolean("MAPDISPLAYPATROL", true);
		
    	// Load points if the map moved or the last load is over a minute old
		if(update && showPath){
			// The radius in miles runs from the centre to a point one full longitude span east;
			// unlike the trip overlay, it is not rounded up.
			double spanLon = mapView.getLongitudeSpan() / 1E6;
			double centerLat = mapView.getMapCenter().getLatitudeE6() / 1E6;
			double centerLon = mapView.getMapCenter().getLongitudeE6() / 1E6;
			
			double eastLon = centerLon + spanLon;
			
			double mapRadius = GeographicUtils.kilometersToMiles(GeographicUtils.geographicDistance(centerLat, centerLon, centerLat, eastLon)/1000.0);
			
			Log.i(LOGNAME, "Loading Patrol Points: radius:" + mapRadius);
			
			// Tell the patrol manager to load points
			PatrolManager.getInstance().requestPatrolPathPoints(context, centerLat, centerLon, mapRadius);
			// Stamped when the request is made, not when loading finishes.
			lastUpdateTime = System.currentTimeMillis();
		}
    	
		// Only draw the paths if they should be shown...
		if(paths != null && showPath){
			for(PatrolPath path: paths){
        	
				// Paths without a base colour are skipped entirely.
				if(path.getBaseColor() != null){
					Paint segmentPaint = new Paint();
					// The stored colour lacks the leading hash; Color.parseColor throws
					// IllegalArgumentException for text it cannot parse, which would end this
					// draw.
					segmentPaint.setColor(Color.parseColor("#" + path.getBaseColor() ));
					segmentPaint.setStrokeWidth(6);
					segmentPaint.setAlpha(segmentPaint.getAlpha());
					segmentPaint.setAntiAlias(true);
					segmentPaint.setStrokeJoin(Join.ROUND);
					segmentPaint.setStyle(Style.STROKE);
					segmentPaint.setDither(true);
					segmentPaint.setStrokeCap(Cap.ROUND);
					ArrayList<PatrolPoint> pathPoints = path.getPoints();
			        
			        if(pathPoints != null && pathPoints.size() > 0){
			        	PatrolPoint tp = pathPoints.get(0);
			        	
			        	GeoPoint fromPoint = tp.getPoint();
			        	
			        	Point from = projection.toPixels(fromPoint, null);
			        	
			        	// One Path per patrol path grows point by point and is drawn in full again
			        	// after every accepted point.
			        	Path p = new Path();
			        	p.moveTo(from.x, from.y);
			        	
			        	for(int x = 1; x < pathPoints.size(); x++){
			        		
			        		tp = pathPoints.get(x);
			        		GeoPoint toPoint = tp.getPoint();
			        		Point to = projection.toPixels(toPoint, null);
			        		
			        		// Points within 4 pixels of the last accepted point are dropped and
			        		// the cursor stays put, so a dense cluster becomes a single vertex.
			        		if(distance(from, to) > MIN_PIXEL_SPREAD){
			        			p.lineTo(to.x, to.y); 
			           			canvas.drawPath(p, segmentPaint);
			           			from = to;
			        		}
			        	}
			        }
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
}
