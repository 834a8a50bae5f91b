/*
 * Shows search results for the visible map and lets the user open one. Whenever the view moves,
 * the search manager is asked to extend its last search around the new centre. Each draw then
 * fetches the results inside the visible rectangle and draws an icon for each. A second pass draws
 * the active result's info marker, so the marker sits above every icon. onTap notifies the
 * listener when the marker drawn in the last frame is hit; otherwise it selects the first result
 * whose icon holds the tap, or clears the selection.
 */
package com.dranobex.android.app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.dranobex.android.Defaults;
import com.dranobex.android.R;
import com.dranobex.android.app.SearchManager;
import com.dranobex.android.model.SearchResult;
import com.dranobex.android.util.Rectangle;

import java.util.ArrayList;
import java.util.Iterator;

public class SearchResultOverlay extends CustomOverlay {

    private static final String LOGNAME = "SearchResultOverlay";
    
    /**
     * Shifts each icon 4 pixels left; onTap applies the same shift.
     */
    private final static int ICON_X_OFFSET = -4;
    
    private Context context;
    
    private Drawable drawable;
    
    private boolean hasActive;
    private SearchResult active;
    private RectF markerBounds;
    private MapUtil mapUtil;
	
	private ArrayList<OverlayItem> items;
	
	private SearchClickListener listener;
	
	public SearchResultOverlay(Context context, SearchClickListener listener){
		this.context = context;
		this.listener = listener;
		drawable = context.getResources().getDrawable(R.drawable.searchresulticon);
		hasActive = false;
		mapUtil = new MapUtil();

	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow){
		canvas.drawColor(Color.TRANSPARENT);
		
		// With search off or no search held, nothing is drawn and no reload happens, and
		// markerBounds keeps its last value.
		if(!Defaults.ENABLE_SEARCH || !SearchManager.getInstance().hasSearch()){
			return;
		}
		
		boolean update = mapUtil.hasMoved(mapView, false);
		
		if(update){
			// The radius is in kilometres: distanceTo gives metres from the centre to a point one
			// full latitude and longitude span away, and that is divided by 1000.
			Location center = new Location("Search");
			
			center.setLatitude( (double) mapView.getMapCenter().getLatitudeE6()/1E6);
			center.setLongitude( (double) mapView.getMapCenter().getLongitudeE6()/1E6);
			
			Location top_right = new Location("Search");
			
			top_right.setLatitude(center.getLatitude() + mapView.getLatitudeSpan()/1E6);
			top_right.setLongitude(center.getLongitude() + mapView.getLongitudeSpan()/1E6);
			
			double radius = center.distanceTo(top_right) / 1000;
			
			SearchManager.getInstance().addToLastSearch(center, radius);
		}
		
		
		
		Projection projection = mapView.getProjection();
		
		
		
		// Visible bounds are the centre plus or minus half a span; e.g. centre latitude 45.0 with
		// a 0.2° span gives top 45.1 and bottom 44.9. Each integer microdegree span is halved
		// before adding, which drops at most half a microdegree.
		double top = ((double)mapView.getMapCenter().getLatitudeE6() + mapView.getLatitudeSpan()/2)/1E6;
		double bottom = ((double)mapView.getMapCenter().getLatitudeE6() - mapView.getLatitudeSpan()/2)/1E6;
		double left = ((double)mapView.getMapCenter().getLongitudeE6() - mapView.getLongitudeSpan()/2)/1E6;
		double right = ((double)mapView.getMapCenter().getLongitudeE6() + mapView.getLongitudeSpan()/2)/1E6;
		// The arguments go in the order top, bottom, left, right.
		Rectangle r = new Rectangle(top, bottom, left, right);
		
		ArrayList<SearchResult> results = SearchManager.getInstance().getLastSearchByArea(r);
		
		// The first pass draws every icon, so no icon can cover the marker drawn in the second
		// pass.
		for(SearchResult searchResult: results){
			GeoPoint searchPoint = new GeoPoint((int)(searchResult.getLatitude()*1E6),(int)(searchResult.getLongitude()*1E6));
			Point toDraw = projection.toPixels(searchPoint, null);
	        int xOffset = drawable.getIntrinsicWidth();
	        int yOffset = drawable.getIntrinsicHeight();
	        drawable.setBounds(toDraw.x - (xOffset/2) + ICON_X_OFFSET,
	                        toDraw.y - yOffset,
	                        toDraw.x + (xOffset/2) + ICON_X_OFFSET,
	                        toDraw.y);
	        drawable.draw(canvas);
		}
		
		for(SearchResult searchResult: results){
			GeoPoint searchPoint = new GeoPoint((int)(searchResult.getLatitude()*1E6),(int)(searchResult.getLongitude()*1E6));
			Point toDraw = projection.toPixels(searchPoint, null);
			
			if(hasActive && searchResult.getId() == active.getId()){
				// Labelled with the result's name; its wrapper bounds become the tap target for
				// opening this result.
				MapOverlayInfoMarker marker = new MapOverlayInfoMarker(context, searchResult.getName());
				Rect rect = new Rect(toDraw.x, toDraw.y, toDraw.x+10, toDraw.y+10);
				marker.setBounds(rect);
				marker.draw(canvas);
				markerBounds = marker.getActiveWrapperBounds();
			}	
		}
		
		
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
		
		if(hasActive && markerBounds != null && markerBounds.contains(tapPoint.x, tapPoint.y) && listener != null){
			listener.onSearchResultSelected(active);
		}else{
			// Hit-testing walks the full last search list rather than the area-filtered one used
			// for drawing.
			ArrayList<SearchResult> results = SearchManager.getInstance().getLastSearch();
			Iterator<SearchResult> iter = results.iterator();
			
			while(iter.hasNext()){	
				SearchResult result = iter.next();
				GeoPoint point = new GeoPoint((int)(result.getLatitude()*1E6),(int)(result.getLongitude()*1E6));
				Point toDraw = projection.toPixels(point, null);
				Rect rect = new Rect(
						toDraw.x - (drawable.getIntrinsicWidth()/2) + ICON_X_OFFSET,
						toDraw.y - drawable.getIntrinsicHeight(),
						toDraw.x + (drawable.getIntrinsicWidth()/2) + ICON_X_OFFSET,
						toDraw.y);
				
				// A result of any kind can become active; the first hit in list order wins.
				if(rect.contains(tapPoint.x, tapPoint.y)){
					active = result;
					hasActive = true;
					return(super.onTap(p,mv));
				}
			}
			// A tap that hits no icon clears the selection.
			hasActive = false;
		}
		return(super.onTap(p,mv));
	}

}
