/*
 * Keeps the user's trips in memory, loads them with their points and images from the trip server,
 * and records GPS fixes into the active trip. Each request goes through ApplicationManager as an
 * async message tagged with one of the id constants. onResponse switches on that id to fold the
 * reply back into the trips list, the active trip or the point buffer. Location callbacks turn
 * fixes into points, which are added to the active trip and buffered for bulk upload. activeTrip
 * and logging are shared state that recheckActiveTrip recomputes from trip statuses after most
 * list changes, and startRecording and stopRecording need an active trip chosen first.
 */
package com.dranobex.android.app;

import android.location.Location;

import com.dranobex.android.Defaults;
import com.dranobex.android.app.message.HttpGetImageMessage;
import com.dranobex.android.app.message.HttpMessage;
import com.dranobex.android.app.message.Message;
import com.dranobex.android.app.message.MultipartHttpMessage;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.ImageResponse;
import com.dranobex.android.app.response.MyTripsResponse;
import com.dranobex.android.app.response.PointsResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.model.MyTrip;
import com.dranobex.android.model.MyTripPoint;
import com.dranobex.android.parser.MyTripsPointsResponseParser;
import com.dranobex.android.parser.MyTripsResponseParser;
import com.dranobex.android.parser.SimpleMapResponseParser;
import com.dranobex.android.util.GeographicUtils;
import com.dranobex.android.util.DranobexError;
import com.dranobex.android.util.UUIDGenerator;
import com.dranobex.android.util.XmlWriter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MyTripManager implements Callback, GPSListener {
	private static final String LOGNAME = "MyTripManager";
	
	/**
	 * Message ids: each outgoing request carries one and onResponse routes the reply by it, so
	 * every value must stay distinct.
	 */
	private final int REQUEST_TRIP = 1;
	private final int REQUEST_POINTS = 2;
	private final int TRIP_IMAGE_DOWNLOAD = 3;
	private final int UPLOAD_POINTS = 4;
	private final int UPDATE_TRIP = 5;
	private final int TRIP_POINT_IMAGE_DOWNLOAD = 6;
	private final int ADD_POINT = 7;
	 
	/**
	 * Singleton created lazily by getInstance.
	 */
	private static MyTripManager manager;		
	
	private ArrayList<MyTrip> trips = new ArrayList<MyTrip>(); //all the users trips
	private MyTrip activeTrip; //active trip the user is either viewing (full points) or saving to (new page)
	/**
	 * Set just before a points request; the REQUEST_POINTS reply attaches its points to whichever
	 * trip this names when the reply arrives.
	 */
	private String pointsRequestTripId; //used to track an asyc points request

	private boolean loaded = false; //have trips been loaded
	
	private boolean logging = false; //track user state
	/**
	 * When true, the next logged point is stored with state S; startRecording sets it and logging
	 * that point clears it.
	 */
	private boolean newStartPoint = false;
	/**
	 * Last location that produced a logged point, not the last fix received; distances and
	 * intervals are measured from it.
	 */
	private Location previousLocation;
	/**
	 * Swapped for a fresh list each time an upload is sent, so points logged during an upload
	 * never mix with the in-flight batch.
	 */
	private ArrayList<MyTripPoint> points = new ArrayList<MyTripPoint>(); //unsynced points
	private boolean pendingMessage = false;
	
	private ArrayList<DataLoadedListener> listeners = new ArrayList<DataLoadedListener>();

	/**
	 * Listeners for point image downloads; they are added per download and dropped only by clear,
	 * so each later image reply notifies all of them.
	 */
	private ArrayList<DataLoadedListener> imageLoadListeners = new ArrayList<DataLoadedListener>();
	
	private String errorString;
	
	/**
	 * Registers with the GPS manager at once, so location updates start arriving as soon as the
	 * singleton exists.
	 */
	private MyTripManager(){
		super();
		initLocation();
		errorString = "There was a problem updating with the MyTrips server. We will try again later";
	}
	
	public static MyTripManager getInstance(){
		if(manager == null){
			manager = new MyTripManager();
		}
		return manager;
	}
	
	public void setErrorString(String errorString){
		this.errorString = errorString;
	}
	
	private void initLocation(){
		GPSManager.getInstance().addListener(this);
	}
	
	/**
	 * Only unregisters from GPS; trips, the point buffer and the recording flags stay as they are.
	 */
	public void stop(){
		GPSManager.getInstance().removeListener(this);
	}	
	
	public ArrayList<MyTrip> getTrips(){
		return this.trips;
	}
	
	/**
	 * Resets trip data, listeners and recording flags; the GPS registration and previousLocation
	 * are kept, and callers must register their listeners again.
	 */
	public void clear(){
		trips = new ArrayList<MyTrip>(); 
		points = new ArrayList<MyTripPoint>();

		listeners = new ArrayList<DataLoadedListener>();
		imageLoadListeners = new ArrayList<DataLoadedListener>();
		
		loaded = false;
		logging = false;
		newStartPoint = false;
		activeTrip = null;
	}
	
	public void getTripsFromServer(){
		requestTripList();
	}
	
	public void getTripsFromServer(DataLoadedListener listener){
		if(listener != null){
			listeners.add(listener);
		}
		
		requestTripList();
	}
	
	/**
	 * A trip whose id is already present is replaced through updateTrip, which also recomputes the
	 * active trip; a new trip is just appended without that recheck.
	 */
	public void addTrip(MyTrip trip){
		if(getTrip(trip.getTripId()) == null){
			trips.add(trip);
		}else{
			updateTrip(trip);
		}
	}
	
	public MyTrip getTrip(String id){
		for(MyTrip trip: trips){
			if(trip.getTripId().equals(id)){
				return trip;
			}
		}
		return null;
	}
	
	/**
	 * Drops every trip with the id, duplicates included, then picks the active trip again from the
	 * remaining statuses.
	 */
	public void removeTrip(String id){
		synchronized (trips) {
			MyTrip t;
			Iterator<MyTrip> i = trips.iterator();
			while(i.hasNext()){
				t = i.next();
				if(t.getTripId().equals(id)){
					i.remove();
				}
			}
			recheckActiveTrip();
		}
	}
	
	/**
	 * Replaces the first trip with the same id at its own index, so list order is kept, or appends
	 * when none matches; set does not change the list's size, so the live iterator stays valid.
	 */
	public void updateTrip(MyTrip trip){
		synchronized (trips) {
			boolean updated = false;
			int j = 0;
			Iterator<MyTrip> i = trips.iterator();
			MyTrip ttrip;
			while(i.hasNext()){
				ttrip = i.next();
				if(ttrip.getTripId().equals(trip.getTripId())){
					trips.set(j, trip);
					updated = true;
					break;
				}
				j++;
			}
			if(!updated){
				trips.add(trip);
			}
		}
		
		// Runs after every replace, so a status change on any trip can move activeTrip and
		// logging.
		recheckActiveTrip();
	}
	
	/**
	 * The reply arrives as REQUEST_TRIP and replaces the whole trips list.
	 */
	private void requestTripList(){
		Message msg = new HttpMessage(REQUEST_TRIP, new MyTripsResponseParser(), "https://api.tripservice.example/api/trip.php", XmlWriter.listTrips());
		try {
			ApplicationManager.getInstance().handleAsyncMessage(msg, this);
		} catch (UnknownWorkerException e) {
			Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
		}
		Log.i(LOGNAME, "Getting List of Trips for the Server");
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
	
	private void sendImageLoadComplete(){
		for(DataLoadedListener listener: imageLoadListeners){
			listener.onDataLoadComplete();
		}
	}
	
	private void sendImageLoadError(){
		for(DataLoadedListener listener: imageLoadListeners){
			listener.onDataLoadError();
		}
	}
	
	/**
	 * Asks for every point of the trip; the caller sets pointsRequestTripId first so the reply can
	 * be matched to it.
	 */
	private void requestPointUpdate(String tripId){
		Message msg = new HttpMessage(REQUEST_POINTS, new MyTripsPointsResponseParser(), "https://api.tripservice.example/api/trip.php", XmlWriter.getAllPointsForTrip(tripId));
		try {
			ApplicationManager.getInstance().handleAsyncMessage(msg, this);
		} catch (UnknownWorkerException e) {
			Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
		}
		Log.i(LOGNAME, "Getting List of Trip Points (All) for the Server");
	}
	
	
	/**
	 * Requests points around a location only while the trip's point count is at least the number
	 * of points already loaded: a count of 40 with 40 loaded still asks, 40 with 41 loaded skips.
	 * The trip must be in the list, since its fields are read straight away.
	 */
	public synchronized void loadTripPoints(String tripId, double lat, double lon, double radius, int zoomLevel){
		MyTrip t = getTrip(tripId);
		if(t.getPointCount() >= t.getPoints().size()){
			pointsRequestTripId = tripId;
			Message msg = new HttpMessage(REQUEST_POINTS, new MyTripsPointsResponseParser(), "https://api.tripservice.example/api/trip.php", XmlWriter.getAllPointsForTrip(tripId, lat, lon, radius, zoomLevel));
			try {
				ApplicationManager.getInstance().handleAsyncMessage(msg, this);
			} catch (UnknownWorkerException e) {
				Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
			}
			Log.i(LOGNAME, "Getting List of Trip Points (Radius) for the Server");
		}else{
			Log.i(LOGNAME, "Retrieved all the points for this trip");
		}
	}
	
	/**
	 * Loads points one trip at a time by requesting the first unpopulated trip; once every trip is
	 * populated it takes the first trip with status V as active, notifies data listeners and marks
	 * the data loaded.
	 */
	private void populateNextTripWithPoints(){
		boolean hasMore = false;
		for(MyTrip trip: trips){
			if(!trip.isPopulated()){
				hasMore = true;
				pointsRequestTripId = trip.getTripId();
				requestPointUpdate(trip.getTripId());
				break;
			}
		}
		if(!hasMore){
			for(MyTrip t: trips){
				if(t.getStatus().equalsIgnoreCase("V")){
					activeTrip = t;
					break;
				}
			}
			sendDataLoadComplete();
			loaded = true;
			Log.i(LOGNAME, "Finished updating mytrips:"+ trips.size());
		}
	}
	
	/**
	 * The trip id goes with the message as its reference so the image reply can be matched back to
	 * the trip; trips without an image url are skipped.
	 */
	private void downloadImage(MyTrip trip){
		if(trip.getImageUrl() != null){
			Message msg = new HttpGetImageMessage(TRIP_IMAGE_DOWNLOAD, trip.getImageUrl(), trip.getTripId());
			try {
				ApplicationManager.getInstance().handleAsyncMessage(msg, this);
			} catch (UnknownWorkerException e) {
				Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
			}
			Log.i(LOGNAME, "Getting Image for Trip ");
		}
	}
	
	/**
	 * The listener is registered even when the point has no image url; then nothing is requested
	 * and the listener hears only about later image replies.
	 */
	public void downloadImage(MyTripPoint point, DataLoadedListener loadListener){
		if(loadListener != null){
			imageLoadListeners.add(loadListener);
		}
		
		if(point.getImageUrl() != null){
			Message msg = new HttpGetImageMessage(TRIP_POINT_IMAGE_DOWNLOAD, point.getImageUrl(), point.getPointId());
			try {
				ApplicationManager.getInstance().handleAsyncMessage(msg, this);
			} catch (UnknownWorkerException e) {
				Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
			}
			Log.i(LOGNAME, "Getting Image for Trip Point");
		}
	}
	
	/**
	 * The A status is sent to the server and then stored through updateTrip, which recomputes
	 * activeTrip and logging from the list statuses; newStartPoint makes the next logged point a
	 * start point.
	 */
	public void startRecording(){
		Log.i(LOGNAME, "Starting Recording of Active Trip");
		logging = true;
		newStartPoint = true;
		activeTrip.setStatus("A");
		Set<Defaults.TRIP_UPDATES> changes = new HashSet<Defaults.TRIP_UPDATES>();
		changes.add(Defaults.TRIP_UPDATES.STATUS);
		updateTripWithServer(changes, activeTrip);
		updateTrip(activeTrip);
	}
	
	public boolean isRecording(){
		return logging;
	}
	
	/**
	 * logging is cleared after updateTrip because recheckActiveTrip can set it again; clearing
	 * previousLocation makes the first fix of the next recording log at once.
	 */
	public void stopRecording(){
		Log.i(LOGNAME, "Stopping Recording of Active Trip");
		activeTrip.setStatus("V");
		Set<Defaults.TRIP_UPDATES> changes = new HashSet<Defaults.TRIP_UPDATES>();
		changes.add(Defaults.TRIP_UPDATES.STATUS);
		updateTripWithServer(changes, activeTrip);
		// The remaining buffered points are flushed with force before logging is turned off.
		// syncPointsWithServer sends them against activeTrip, so this comes before updateTrip,
		// which may elect another trip.
		syncPointsWithServer(true);
		updateTrip(activeTrip);
		logging = false;
		previousLocation = null;
	}
	
	/**
	 * The previous trip gets the status held in Defaults.BUTTON_STATUS_TEXT[0], sent and stored;
	 * the new trip is assigned after updateTrip, so the choice made by recheckActiveTrip is
	 * overwritten, and the new trip's own status is not changed.
	 */
	public void setActiveTrip(MyTrip trip){
		if(activeTrip != null){
			activeTrip.setStatus(Defaults.BUTTON_STATUS_TEXT[0]);
			Set<Defaults.TRIP_UPDATES> changes = new HashSet<Defaults.TRIP_UPDATES>();
			changes.add(Defaults.TRIP_UPDATES.STATUS);
			updateTripWithServer(changes, activeTrip);
			updateTrip(activeTrip);
		}
		activeTrip = trip;
	}
	
	public boolean hasActiveTrip(){
		return activeTrip != null;
	}
	
	public MyTrip getActiveTrip(){
		return activeTrip;
	}
	
	/**
	 * Searches only the active trip's points; returns null when there is no active trip or no
	 * match.
	 */
	public MyTripPoint findActiveTripPoint(String pointId){
		if(activeTrip != null){
			for(MyTripPoint t: activeTrip.getPoints()){
				if(t.getPointId().equals(pointId)){
					return t;
				}
			}
		}
		return null;
	}
	
	/**
	 * Uploads the buffered points against activeTrip once the buffer reaches the bulk size, or at
	 * once when forced, even with an empty buffer.
	 */
	private void syncPointsWithServer(boolean force){
		if(points.size() >= Defaults.MYTRIPS_NUMBER_OF_BULK_POSITIONS_TO_SEND || force){
			Message msg = new HttpMessage(UPLOAD_POINTS, new SimpleMapResponseParser(), "https://api.tripservice.example/api/trip.php", XmlWriter.uploadTripPoints(activeTrip, points));
			// The points go with the message. They come back to the buffer, ahead of newer ones,
			// when it cannot be queued or when onResponse finds that the upload failed.
			msg.setExtras(points);
			points = new ArrayList<MyTripPoint>();
			try {
				ApplicationManager.getInstance().handleAsyncMessage(msg, this);
			} catch (UnknownWorkerException e) {
				Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
				points.addAll(0, (ArrayList<MyTripPoint>)msg.getExtras());
			}
			Log.i(LOGNAME, "Uploading Points to the Server");
		}

	}
	
	/**
	 * An IMAGE change sends a multipart message carrying the trip's image; any other set goes as a
	 * plain message. The changes set is passed to XmlWriter with the trip.
	 */
	public void updateTripWithServer(Set<Defaults.TRIP_UPDATES> changes, MyTrip trip){
		Message msg;
		if(changes.contains(Defaults.TRIP_UPDATES.IMAGE)){
			msg = new MultipartHttpMessage(UPDATE_TRIP, new SimpleMapResponseParser(), "https://api.tripservice.example/api/trip.php", XmlWriter.updateTrip(trip, changes), trip.getImage());
		}else{
			msg = new HttpMessage(UPDATE_TRIP, new SimpleMapResponseParser(), "https://api.tripservice.example/api/trip.php", XmlWriter.updateTrip(trip, changes));
		}
		try {
			ApplicationManager.getInstance().handleAsyncMessage(msg, this);
		} catch (UnknownWorkerException e) {
			Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
		}
	}
	
	/**
	 * The multipart form is chosen by the point's image url but carries point.getImage(); the
	 * reply is only logged.
	 */
	public void addTripPointToServer(MyTrip trip, MyTripPoint point){
		Message msg;
		if(point.getImageUrl() != null){
			msg = new MultipartHttpMessage(ADD_POINT, new SimpleMapResponseParser(), "https://api.tripservice.example/api/trip.php", XmlWriter.uploadTripPoint(trip, point), point.getImage());
		}else{
			msg = new HttpMessage(ADD_POINT, new SimpleMapResponseParser(), "https://api.tripservice.example/api/trip.php", XmlWriter.uploadTripPoint(trip, point));
		}
		try {
			ApplicationManager.getInstance().handleAsyncMessage(msg, this);
		} catch (UnknownWorkerException e) {
			Log.e(LOGNAME, "Unknown Worker Type Error. Check Configuration of WorkerFactory");
		}
	}

	
	/**
	 * Posts a communication error with the given text to service 1 of ApplicationManager; if that
	 * service is not set up, it is only logged.
	 */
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
	
	/**
	 * Picks the first trip in list order whose status is A or V, ignoring case, and sets logging
	 * only when that status is A: statuses [C, v, A] give the second trip with logging off. With
	 * no match both are cleared.
	 */
	public void recheckActiveTrip(){
		activeTrip = null;
		logging = false;
		for(MyTrip t: trips){
			if(t.getStatus().equalsIgnoreCase("A") || t.getStatus().equalsIgnoreCase("V")){
				activeTrip = t;
				if(t.getStatus().equalsIgnoreCase("A")){
					logging = true;
				}
				break;
			}
		}
	}

	@Override
	public void onResponse(Message msg, Response res) {
		// Cleared on every reply, whatever its id.
		pendingMessage = false;
		// Any error other than no-response is shown through the error service before the
		// id-specific handling below.
		if(res instanceof ErrorResponse){
			if(((ErrorResponse)res).getError().getType() != DranobexError.TYPE_NO_RESPONSE){
				broadcastErrorMessage(errorString); //display error dont log it
			}
		}
		MyTrip t;
		switch(msg.getId()){
			case REQUEST_TRIP:
				if(res instanceof MyTripsResponse){
					// Replaces the list object, so a list taken earlier from getTrips no longer
					// sees changes.
					trips = ((MyTripsResponse) res).getTrips();
					
					for(MyTrip trip: trips){
						downloadImage(trip);
					}
				}else if(res instanceof ErrorResponse){
					Log.e(LOGNAME, "Get Trips Error:" + ((ErrorResponse)res).getError().getDetails());
					sendDataLoadError();
				}else{
					Log.e(LOGNAME, "Unable to get trip list:Unknown reponse type");
					sendDataLoadError();
				}
				// Runs after success and error alike, so listeners also get a completion after an
				// error, and loaded becomes true either way.
				recheckActiveTrip();
				sendDataLoadComplete();
				loaded = true;

			break;
			case REQUEST_POINTS:
				// The trip is found by pointsRequestTripId as it stands when the reply arrives.
				t = getTrip(pointsRequestTripId);
				if(t !=  null){
					synchronized (t) {
						if(res instanceof PointsResponse){
							t.addPoints(((PointsResponse)res).getPoints());
						}else if(res instanceof ErrorResponse){
							if(((ErrorResponse)res).getError().getType() != DranobexError.TYPE_NO_RESPONSE){
								Log.e(LOGNAME, "Get Trip Points Error:" + ((ErrorResponse)res).getError().getDetails());
							}
						}else{
							Log.e(LOGNAME, "Unable to get trip point:Unknown reponse type");
						}
						// Marked populated even after an error, so the trip is not requested
						// again.
						t.setPopulated(true);
						updateTrip(t);
					}
				}
				
			break;
			case TRIP_IMAGE_DOWNLOAD:
				if(res instanceof ImageResponse){
					HttpGetImageMessage hmsg = (HttpGetImageMessage)msg;
					t = getTrip(hmsg.getReference());
					if(t !=  null){
						ImageResponse img = (ImageResponse)res;
						t.setImage(img.getImage());
						updateTrip(t);
					}
				}else if(res instanceof ErrorResponse){
					Log.e(LOGNAME, "Get Trip Image Error:" + ((ErrorResponse)res).getError().getDetails());
				}else{
					Log.e(LOGNAME, "Unable to get trip image:Unknown reponse type");
				}
				
			break;
			case TRIP_POINT_IMAGE_DOWNLOAD: 
				if(res instanceof ImageResponse){
					HttpGetImageMessage hmsg = (HttpGetImageMessage)msg;
					// The point is looked up only among the active trip's points, but image
					// listeners are notified whether or not it was found.
					MyTripPoint tp = findActiveTripPoint(hmsg.getReference());
					if(tp !=  null){
						ImageResponse img = (ImageResponse)res;
						tp.setImage(img.getImage());
						activeTrip.updatePoint(tp);
						updateTrip(activeTrip);
					}
					sendImageLoadComplete();
				}else if(res instanceof ErrorResponse){
					Log.e(LOGNAME, "Get Trip Point Image Error:" + ((ErrorResponse)res).getError().getDetails());
					sendImageLoadError();
				}else{
					Log.e(LOGNAME, "Unable to get trip image:Unknown reponse type");
					sendImageLoadError();
				}

			break;
			case UPLOAD_POINTS:
				// Points that did not reach the server go with the next upload.
				if(res instanceof ErrorResponse && ((ErrorResponse)res).getError().getType() == DranobexError.TYPE_COMMUNICATION_ERROR){
					// Only a communication error restores the batch; other error types and success
					// leave it dropped. Example: in-flight [p1, p2] with p3 logged meanwhile gives
					// [p1, p2, p3].
					points.addAll(0, (ArrayList<MyTripPoint>)msg.getExtras());
				}
			break;
			case ADD_POINT:
				if(res instanceof ErrorResponse){
					Log.e(LOGNAME, "Add Trip Points Error:" + ((ErrorResponse)res).getError().getDetails());
				}else{
					Log.e(LOGNAME, "Unable to add trip point:Unknown reponse type");
				}
			break;
		}

	}

	@Override
	public void onLocationChanged(Location location) {		
		//check if we should be logging
		if(logging && activeTrip != null){
			boolean newSegment = false;
			boolean update = false;
			
			// A fix is logged when it is at least 10 m from the last logged one and enough whole
			// seconds have passed for its speed; the first fix after previousLocation is cleared
			// is always logged.
			if(previousLocation != null){
				double dist = location.distanceTo(previousLocation);
				if(dist >= 10){ //10 meter change
					// Example: 120 m over 12 s is 10 m/s, or 36 km/h; Defaults maps that speed to
					// a minimum interval, and the point is logged only if 12 reaches it. deltaT is
					// truncated to whole seconds.
					long deltaT = (location.getTime() - previousLocation.getTime()) / 1000;
					double speed = GeographicUtils.metersPerSecondToKph(dist/deltaT);
					int minInterval = Defaults.getSpeedAdjustedTimeInterval(speed);
					if(deltaT >= minInterval){ //check time interval
						update = true;					
					}
				}
				// A jump of 500 m or more starts a new segment, but it is marked only when the
				// same fix is also logged.
				if(dist >= 500){//500 meter change
					newSegment = true;
				}
			}else{
				update = true;
			}
			
			if(update){
				Log.i(LOGNAME, "Logging a Point To the Trip Logger");
				MyTripPoint p = new MyTripPoint();
				p.setLat(location.getLatitude());
				p.setLon(location.getLongitude());
				// The point time is the device clock, not the fix time.
				p.setTime(System.currentTimeMillis());
				p.setPointId(UUIDGenerator.generateUUID());
				// The first point after startRecording and the first after a jump get state S; all
				// others get A.
				if(!newStartPoint && !newSegment){
					p.setState("A");	
				}else{
					Log.i(LOGNAME, "New Start Point");
					p.setState("S");
					newStartPoint = false;
				}				

				// Added to the trip and to the upload buffer before syncPointsWithServer checks
				// the buffer size.
				activeTrip.addPoint(p);
				updateTrip(activeTrip);
				points.add(p);
				previousLocation = location;
				syncPointsWithServer(false);
			}
		}
		
	}
	
	public boolean isLoaded(){
		return loaded;
	}

}
