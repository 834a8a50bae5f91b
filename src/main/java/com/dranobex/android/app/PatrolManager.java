/*
 * Fetches patrol paths around a map location from the patrol server and keeps the latest set for
 * display. requestPatrolPathPoints sends an async message through ApplicationManager when the map
 * settings allow it. onResponse turns each point's latitude and longitude into a GeoPoint, then
 * swaps in the whole path list and notifies the registered listeners.
 */
package com.dranobex.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.dranobex.android.app.message.HttpMessage;
import com.dranobex.android.app.message.Message;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.PatrolPathResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.model.PatrolPath;
import com.dranobex.android.model.PatrolPoint;
import com.dranobex.android.parser.PatrolPathResponseParser;
import com.dranobex.android.util.DranobexError;
import com.dranobex.android.util.XmlWriter;

import java.util.ArrayList;

public class PatrolManager implements Callback{

	private static final String LOGNAME = "PatrolManager";
	private static PatrolManager manager;
	private static double RADIUS_UPDATE = 10;
	
	private final static int PATROL_PATH = 0;
	
	/**
	 * Center and radius of the last request sent; set only when patrol display is enabled.
	 */
	private double lastRadius;
	private double lastLat;
	private double lastLon;
	private Location previousLocation;
	
	// Replaced whole on a worker thread and read on the UI thread.
	private volatile ArrayList<PatrolPath> paths = new ArrayList<PatrolPath>();

	private ArrayList<DataLoadedListener> listeners = new ArrayList<DataLoadedListener>();

	private String errorString = "There was a problem updating with the PatrolManager server. We will try again later";
	
	private PatrolManager(){
		super();
	}
	
	public static PatrolManager getInstance(){
		if(manager == null){
			manager = new PatrolManager();
		}
		return manager;
	}

	public ArrayList<PatrolPath> getPaths(){
		return this.paths;
	}
	
	public void setErrorString(String errorString){
		this.errorString = errorString;
	}
	
	/**
	 * Listeners are kept until clear and are called on each reply.
	 */
	public void addListener(DataLoadedListener listener){
		listeners.add(listener);
	}
	
	/**
	 * Drops both paths and listeners, so screens must call addListener again.
	 */
	public void clear(){
		paths = new ArrayList<PatrolPath>();
		listeners = new ArrayList<DataLoadedListener>();
	}
	
	public void requestPatrolPathPoints(Context context, double lat, double lon, double radius){
		SharedPreferences pref = context.getSharedPreferences("DranobexMapSettings", Context.MODE_PRIVATE);
		// A missing setting counts as enabled; when it is off, nothing is sent and the saved
		// center is left as it was.
		boolean patrol = pref.getBoolean("MAPDISPLAYPATROL", true);
		if(patrol){
			Message msg = new HttpMessage(PATROL_PATH, new PatrolPathResponseParser(), "https://api.tripservice.example/api/patrol.php", XmlWriter.getPatrolPoints(lat, lon, radius));
			try {
				ApplicationManager.getInstance().handleAsyncMessage(msg, this);
			} catch (UnknownWorkerException e) {
				Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
			}
			lastRadius = radius;
			lastLon = lon;
			lastLat = lat;
			Log.i(LOGNAME, "Getting Patrol Points from the Server");
		}
	}
	
	private void sendDataLoadComplete(){
		for(DataLoadedListener listener: listeners){
			listener.onDataLoadComplete();
		}
	}
	
	private void sendDataLoadError(){
		for(DataLoadedListener listener: listeners){
			listener.onDataLoadError();
		}
	}

	private void broadcastErrorMessage(String message){
		try {
			ErrorResponse error = new ErrorResponse();
			DranobexError te = new DranobexError(DranobexError.TYPE_COMMUNICATION_ERROR, message);
			error.setError(te);
			ApplicationManager.getInstance().postToService(1, error);
		} catch (InvalidServiceException e) {
			Log.e(LOGNAME, "Error Service not initialized");
		}
	}
	
	@Override
	public void onResponse(Message msg, Response res) {
		// Errors other than no-response are shown to the user, then handled by message id.
		if(res instanceof ErrorResponse){
			if(((ErrorResponse)res).getError().getType() != DranobexError.TYPE_NO_RESPONSE){
				broadcastErrorMessage(errorString); //display error dont log it
			}
		}
		
		switch(msg.getId()){
			case PATROL_PATH:
				if(res instanceof PatrolPathResponse){
					ArrayList<PatrolPath> newPaths = new ArrayList<PatrolPath>();
					ArrayList<PatrolPath> tempPaths = ((PatrolPathResponse) res).getPaths();
					
					for(PatrolPath ppath: tempPaths){
						ArrayList<PatrolPoint> newPoints = new ArrayList<PatrolPoint>();
						for(PatrolPoint p: ppath.getPoints()){
							// GeoPoint takes integer microdegrees, and the cast truncates toward
							// zero: a latitude of 12.5 gives 12500000.
							p.setPoint(new GeoPoint((int)(p.getLat() * 1000000), (int)(p.getLon() * 1000000)));
							newPoints.add(p);
						}
						ppath.setPoints(newPoints);
						newPaths.add(ppath);
					}
					
					// The new list is built separately and swapped in whole, so a reader sees
					// either the old set or the new one; the lock is taken on the old list object.
					synchronized(paths){
						paths = newPaths;
					}
				}else if(res instanceof ErrorResponse){
					Log.e(LOGNAME, "Get Patrol Error:" + ((ErrorResponse)res).getError().getDetails());
					sendDataLoadError();
				}else{
					Log.e(LOGNAME, "Unable to get patrol list:Unknown reponse type");
					sendDataLoadError();
				}
				// Completion is sent after an error too.
				sendDataLoadComplete();
			break;
		}

	}
}
