package com.dranobex.android.app;

import android.content.Context;

import com.dranobex.android.model.Route;
import com.dranobex.android.routing.GoogleRoutingProvider;
import com.dranobex.android.routing.RouteListener;
import com.dranobex.android.routing.RoutingProvider;

/**
 * Handles route request and updates
 */
public class RouteManager {

	private boolean activeRoute = false;
	private static RouteManager instance;
	private Route route = null;
	
	private RouteManager() {
		
	}
	
	/**
	 *  Get Singleton of the RouteManager
	 * @return    RouteManager instance
	 */
	public static RouteManager getInstance() {
		if(instance == null) { 
			instance = new RouteManager();
		}
		return instance;
	}
	
	/**
	 * Request a new route
	 * @param context
	 * @param from
	 * @param to
	 * @param mapCenterLat
	 * @param mapCenterLon
	 * @param mapZoom
	 * @param listener
	 */
	public void requestRoute(Context context, String from, String to, double mapCenterLat, double mapCenterLon, int mapZoom, RouteListener listener) {
		//we're using Google's routing engine
		RoutingProvider rp = new GoogleRoutingProvider(context, mapCenterLat, mapCenterLon, mapZoom);
		Route r = rp.calculateRoute(from, to, listener);
		if(r != null) {
			activeRoute = true;
			route = r;	
		}
	}

	/**
	 * Is there an active route?
	 * @return
	 */
	public boolean hasActiveRoute() {		
		return activeRoute;
	}
	
	/**
	 * Get cached route
	 * @return
	 */
	public Route getRoute() {
		return route;
	}
	
	/**
	 * Remove active route
	 */
	public void clearRoute() {
		this.route = null;
		this.activeRoute = false;
	}
}
