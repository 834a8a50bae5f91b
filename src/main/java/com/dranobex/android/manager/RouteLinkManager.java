package com.dranobex.android.manager;

import android.os.Environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.here.android.common.GeoPosition;
import com.dranobex.android.comms.INLPAPI;
import com.dranobex.android.comms.TrafficRouteLinkListener;
import com.dranobex.android.model.RouteLink;
import com.dranobex.android.model.RouteLinkQuadkey;
import com.dranobex.android.model.RouteLinks;
import com.dranobex.android.model.provider.db.RouteLinkDatabaseAdapter;
import com.dranobex.android.util.GeographicUtils;
import com.dranobex.android.util.MapUtils;
import com.dranobex.android.util.DranobexError;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Singleton
public class RouteLinkManager implements TrafficRouteLinkListener {
	static final String LOGNAME = "Dranobex.RouteLinkManager";

	/* Overview:
	 * 1.) requestNearestRouteLinkUpdate() stores the new location and calls loadQuadkey() for its quadkey.
	 * 2.) loadQuadkey() requests the quadkey's RouteLinks from the server unless they are already
	 * 		stored in the database or a request for them is pending.
	 * 3.) If the quadkey is already stored, getNearestRouteLink() runs on a worker thread.
	 * 4.) getNearestRouteLink() queries the database for the RouteLinks of each distinct quadkey
	 * 		once and caches the result in dbQueriedrouteLinks.
	 * 5.) The cached RouteLinks intersecting a bounding box, sized by the location accuracy but at least
	 * 		MIN_BOUNDING_BOX_SIZE_IN_METERS, are kept.
	 * 6.) Of those, the RouteLinks whose average distance to the stored locations is below
	 * 		DISTANCE_TOLERANCE are sorted by that distance, and the one best matching the heading is chosen.
	 * 7.) The chosen RouteLink is matched against the recently chosen ones; if a RouteLink is found,
	 * 		lookahead() loads the quadkeys ahead of the current heading.
	 */

	//QuadKey intricacies
	@Inject
	RouteLinkDatabaseAdapter mProvider;
	@Inject
	INLPAPI nlpApi;
	private static final int MAPTILE_CACHE_ZOOM_LEVEL = 15;
	private static final int PROJECT_ROUTE_LINK_NUM_LEVELS = 5;
	final static int LOOKAHEAD_NUM_LEVELS = 2;
	private static final long QUADKEY_SHELF_LIFE = 7 * 24 * 60 * 60 * 1000; 	// 7 days * 24 hours * 60 minutes * 60 seconds * 1,000 ms
	boolean hackyCheckToDiscardTiles = true;
	String mCurrentQuadkey = "", mFetchedQuadkey = "";


	//geoPosition intricacies
	private static final int MAX_STORED_GEOPOSITIONS = 5;
	GeoPosition mLocation;
	LinkedList<GeoPosition> locations = new LinkedList<GeoPosition>();


	//rouelink and projection intricacies
	private static final int MIN_BOUNDING_BOX_SIZE_IN_METERS = 40;
	static final float SNAP_DISTANCE_IN_METERS = 7;
	private static final double DISTANCE_TOLERANCE = 0.0005;
	private static final int UNMATCHED_ANGLE_TOLERANCE = 45;
	private static final int MAX_STORED_ROUTELINKS = 3;

	//Data structures for containing routeLinks
	ArrayList<RouteLink> dbQueriedrouteLinks = new ArrayList<RouteLink>();
	RouteLink mCurrentRouteLink;
	LinkedList<RouteLink> historicalRouteLinks = new LinkedList<RouteLink>();
	ArrayList<RouteLink> projectedRouteLinks = new ArrayList<RouteLink>();

	//Threading and executors
	ExecutorService mReadableThreadPool = Executors.newFixedThreadPool(1);
	List<String> mHttpRequestIds = Collections.synchronizedList(new ArrayList<String>());

	StringBuffer sb = new StringBuffer();

    @Inject
    public void init() {

    }
	
	// Quadkey of the map tile containing the given position
	public String calculateQuadkey(double lat, double lng) {
		int[] tileXY = MapUtils.calculateTileRange((float) lat,
				(float) lng, (float) lat,
				(float) lng, MAPTILE_CACHE_ZOOM_LEVEL, new int[5]);
		String qk = MapUtils.xyzToQuadkey(tileXY[0], tileXY[1],
				MAPTILE_CACHE_ZOOM_LEVEL);
		
		return qk;
	}
	

	/**
	 * Runs once per instance because the flag is cleared first. The shelf life is 604,800,000 ms,
	 * which still fits in an int. The current quadkey is kept even when expired.
	 */
	private void discardExpiredQuadkeys() {
		hackyCheckToDiscardTiles = false;
		
		long cutOffTimeInMs = System.currentTimeMillis() - QUADKEY_SHELF_LIFE;
		ArrayList<RouteLinkQuadkey> routelinkquadkeys = mProvider.getQuadkeysBefore(cutOffTimeInMs);
		
		int n = routelinkquadkeys.size();
		for (int i = 0; i < n; i++) {
			RouteLinkQuadkey quadkeyItem = routelinkquadkeys.get(i);
			String deleteMeQuadkey = quadkeyItem.getQuadkey();
			
			// Removal deletes both the quadkey record and its links, so hasQuadkey() and the link
			// query stay consistent.
			if ( !mCurrentQuadkey.equals(deleteMeQuadkey) ) {
				mProvider.removeQuadkey(quadkeyItem);
				mProvider.removeRouteLinksByQuadkey(deleteMeQuadkey);
			}
		}
	}

	/**
	 * Starts from the current link and extends up to five further links, stopping at the first
	 * step with no candidate. Returns the shared projectedRouteLinks list, which is cleared on the
	 * next call.
	 */
	private ArrayList<RouteLink> createProjectedRoute() {
		projectedRouteLinks.clear();

		//Check if any currentRoute has been found
		if(mCurrentRouteLink != null) {
			projectedRouteLinks.add(mCurrentRouteLink);

			for(int i = 0; i < PROJECT_ROUTE_LINK_NUM_LEVELS; i++) {
				ArrayList<RouteLink> currAdjacentRouteLinks = getAdjacentRouteLinks();

				RouteLink nextRouteLink = getProjectedRouteLink(currAdjacentRouteLinks);
				if(nextRouteLink == null)
					break;
				projectedRouteLinks.add(nextRouteLink);
			}

			//Call lookahead to load quadkeys for this projected future
			projectedPathLookAhead(projectedRouteLinks.get(projectedRouteLinks.size()-1));

			return projectedRouteLinks;
		}
		else
			return null;
	}

	private void projectedPathLookAhead(RouteLink routeLink) {
		Point endPoint = routeLink.getShapeGeometry().getEndPoint();
		String lookAheadQuadKey = calculateQuadkey(endPoint.getY(), endPoint.getX());
		loadQuadkey(lookAheadQuadKey);
	}

	private RouteLink getProjectedRouteLink(ArrayList<RouteLink> adjacentRouteLinks) {
		//Get last route link
		RouteLink lastPathLink = projectedRouteLinks.get(projectedRouteLinks.size()-1);
		Point endPointLat = lastPathLink.getShapeGeometry().getEndPoint();
		ArrayList<RouteLink> outboundRouteLinks = new ArrayList<RouteLink>();

		return getUnmatchedRouteLink(lastPathLink, adjacentRouteLinks);
	}

	private ArrayList<RouteLink> eliminateFoundRouteLinks(ArrayList<RouteLink> newRouteLinks) {
		Boolean found = false;
		for(int i = 0; i < projectedRouteLinks.size(); i++) {
			String currID = projectedRouteLinks.get(i).getLinkId();
			for (int j = 0; j < newRouteLinks.size(); j++) {
				String newID = newRouteLinks.get(j).getLinkId();

				if (currID.compareTo(newID) == 0)
					found = true;

				if (found) {
					newRouteLinks.remove(newRouteLinks.get(j));
					found = false;
				}
			}
		}
		return newRouteLinks;
	}

	/**
	 * Compares the last segment of lastPathLink with the first segment of each candidate and keeps
	 * the smallest difference under 45 degrees. Returns null when no candidate qualifies. Every
	 * link needs at least two points.
	 */
	RouteLink getUnmatchedRouteLink(RouteLink lastPathLink, ArrayList<RouteLink> adjacentRouteLinks) {
		/**
		 * Step 1: Get angle of the last segment of the Path Link
		 */
		int pathLinkNumofPoints = lastPathLink.getShapeGeometry().getNumPoints();
		Point startPoint = lastPathLink.getShapeGeometry().getPointN(pathLinkNumofPoints-2);
		Point endPoint = lastPathLink.getShapeGeometry().getEndPoint();
		double pathLinkAngle = GeographicUtils.angleBetweenTwoPointsInDegrees(startPoint, endPoint);

		double shortestAngle = Double.MAX_VALUE;
		RouteLink shortestAngleRouteLink = null;
		/**
		 * Step 2: for each adjacent RouteLink, calculate angle between those two lines
		 */
		for(int i = 0; i < adjacentRouteLinks.size(); i++) {
			RouteLink currRouteLink = adjacentRouteLinks.get(i);

			/**
			 * Step 2-0: Get angle of the first segment of currRouteLink
			 */
			startPoint = currRouteLink.getShapeGeometry().getStartPoint();
			endPoint = currRouteLink.getShapeGeometry().getPointN(1);
			double currRouteLinkAngle = GeographicUtils.angleBetweenTwoPointsInDegrees(startPoint, endPoint);

			/**
			 * Step 3: If angle is less than shortest angle and less than some threshold, choose that one
			 */
			double currAngle = Math.abs(pathLinkAngle - currRouteLinkAngle);
			currAngle = Math.min(currAngle % 360, 360 - currAngle % 360);
			if(currAngle < UNMATCHED_ANGLE_TOLERANCE & currAngle < shortestAngle) {
				shortestAngle = currAngle;
				shortestAngleRouteLink = currRouteLink;
			}
		}

		return shortestAngleRouteLink;
	}

	ArrayList<RouteLink> getAdjacentRouteLinks() {
		//Set up bounding box
		Point currEndPoint =  projectedRouteLinks.get(projectedRouteLinks.size()-1).getShapeGeometry().getEndPoint();
		// Uses a fixed 120 m box around the end of the last projected link, independent of
		// location accuracy.
		Geometry bbox = GeographicUtils.createBoundingBox(
				currEndPoint.getY(), currEndPoint.getX(), 120);
		ArrayList<RouteLink> newRouteLinks = new ArrayList<RouteLink>();

		//Get all Routelinks that intersect the bbox!
		for(int i = 0; i < dbQueriedrouteLinks.size(); i++) {
			RouteLink proposedLink = dbQueriedrouteLinks.get(i);
			if(bbox.intersects(proposedLink.getShapeGeometry())) {
				newRouteLinks.add(proposedLink);
			}
		}

		// Drops links already in the projected route so the route does not revisit them.
		newRouteLinks = eliminateFoundRouteLinks(newRouteLinks);
		return newRouteLinks;
	}

	public HashSet<RouteLink> getProjectedRouteLinks() {
		// mCurrentRouteLink must already be set; its end point is read unconditionally.
		HashSet<RouteLink> al = getApproximateRouteLinks(mCurrentRouteLink, LOOKAHEAD_NUM_LEVELS);
		HashSet<RouteLink> rtn = new HashSet<RouteLink>(al);
		return rtn;
	}

	//Heading filter
	RouteLink routeLinkEntryHeadingFilter(ArrayList<RouteLink> routeLinks) {
		RouteLink routeLinkWithShortestAngle = null;
		double shortestAngle = Double.MAX_VALUE;

		for(int i = 0; i < routeLinks.size(); i++) {
			//Get Angle for the Route Link
			RouteLink currRouteLink = routeLinks.get(i);
			Point startPoint = currRouteLink.getShapeGeometry().getPointN(0);
			Point endPoint = currRouteLink.getShapeGeometry().getPointN(1);
			int routeLinkAngle = (int)GeographicUtils.angleBetweenTwoPointsInDegrees(startPoint, endPoint);

			//Get difference between Heading of Location and Route Link
			double currAngle = Math.abs(mLocation.getHeading() - routeLinkAngle);
			// Measured the short way round, so 355 and 5 degrees differ by 10
			currAngle = Math.min(currAngle % 360, 360 - currAngle % 360);
			//Keep the entry with the smallest difference
			if(currAngle < shortestAngle) {
				shortestAngle = currAngle;
				routeLinkWithShortestAngle = currRouteLink;
			}
		}

		return routeLinkWithShortestAngle;
	}

	/**
	 * If the current link has functional class 1, only class 1 links are kept. If it has another
	 * class the result is empty. With no current link, the input list itself is returned.
	 */
	ArrayList<RouteLink> functionalClassFilter(ArrayList<RouteLink> routeLinks) {
		ArrayList<RouteLink> filteredRouteLinks = new ArrayList<RouteLink>();

		if(mCurrentRouteLink != null) {
			if (mCurrentRouteLink.getFunctionalClass() == 1) {
				for (int i = 0; i < routeLinks.size(); i++) {
					RouteLink currRouteLink = routeLinks.get(i);
					if (currRouteLink.getFunctionalClass() == 1) {
						filteredRouteLinks.add(currRouteLink);
					}
				}
			}
		} else {
			filteredRouteLinks = routeLinks;
		}
		return filteredRouteLinks;
	}

	// Synchronized with addToHistoricalLocations, which changes the stored locations on the caller's thread
	synchronized ArrayList<RouteLink> sortNearestRouteLinks(ArrayList<RouteLink> routeLinks) {
		ArrayList<RouteLink> shortestRouteLinks = new ArrayList<RouteLink>();
		/**
		 * Step 1: Insert all nearest but not too far routeLinks into array
		 */
		ArrayList<RouteLink> returnRouteLinks = routeLinks;

		//Get Distance between all RouteLinks and all Currently stored Locations
		for(int i = 0; i < returnRouteLinks.size(); i++) {
			double density = 0;

			RouteLink currRouteLink = returnRouteLinks.get(i);
			LineString routelinkLineString = currRouteLink.getShapeGeometry();

			/**
			 * Step 1-1: Get average distance between currRouteLink and every stored location
			 */
			for(int j = 0; j < locations.size(); j++) {
				//Get Latitude and Longitude of the stored location
				Coordinate tempCoord = new Coordinate(locations.get(j).getCoordinate().getLongitude(),
						locations.get(j).getCoordinate().getLatitude());
				GeometryFactory gf = new GeometryFactory();
				Point myPoint = gf.createPoint(tempCoord);

				density+= routelinkLineString.distance(myPoint);
			}
			// With no stored locations this divides 0 by 0, giving NaN, and no link passes the
			// tolerance check below.
			density/= locations.size();

			/**
			 * Step 1-2: If density is within certain tolerance level, insert into shortestRouteLinks
			 */
			if(density < DISTANCE_TOLERANCE) {
				//Store Density in RouteLink
				currRouteLink.setLocationDistance(density);

				//Probe and insert into correct position
				if(shortestRouteLinks.size() != 0) {
					// Insertion keeps the list ascending by distance; a link equal to an existing
					// one goes after it. Distances of 0.0002, 0.0001, 0.0003 end up ordered
					// 0.0001, 0.0002, 0.0003.
					for(int k = 0; k < shortestRouteLinks.size(); k++) {
						if(shortestRouteLinks.get(k).getLocationDistance() > currRouteLink.getLocationDistance()) {
							//Insert into correct position
							shortestRouteLinks.add(k, currRouteLink);
							break;
						} else if(k == shortestRouteLinks.size()-1) {// Placed at end based on current density
							shortestRouteLinks.add(currRouteLink);
							break;
						}
					}
				} else { //Set shortestRouteLink as first link
					shortestRouteLinks.add(currRouteLink);
				}
			}
		}

		return shortestRouteLinks;
	}

	/**
	 * Returns null when no link lies within the distance tolerance.
	 */
	RouteLink calcNearestRouteLink(ArrayList<RouteLink> routeLinks) {
		//Get Journey Density
		ArrayList<RouteLink> shortestRouteLinks = sortNearestRouteLinks(routeLinks);

		/**
		 * Step 1: Filter by heading!
		 */
		if(shortestRouteLinks.size() == 0)
			return null;

		RouteLink closestRouteLink = routeLinkEntryHeadingFilter(shortestRouteLinks);

		return closestRouteLink;
	}

	public RouteLink getNearestRouteLink() {
		/**
		 * Flag regarding the retrieval of database routelinks by quadkey.
		 */
		if(mCurrentQuadkey.compareTo(mFetchedQuadkey) != 0) {
			dbQueriedrouteLinks = mProvider.getRouteLinksByQuadkey(mCurrentQuadkey);
			mFetchedQuadkey = mCurrentQuadkey;
		}

		/**
		 * This section determines accuracy of bounding box.
		 */
		double accuracy;
        // Bounding box is never smaller than 40 m: an accuracy of 25 gives 40, an accuracy of 60
        // gives 60.
        if (mLocation.getLatitudeAccuracy() >= MIN_BOUNDING_BOX_SIZE_IN_METERS)
            accuracy = mLocation.getLatitudeAccuracy();
        else
            accuracy = MIN_BOUNDING_BOX_SIZE_IN_METERS;

		GeoPosition useInLieuOfCurrentPosition;
        // Once five locations are stored, the box is centred on the middle one of them rather than
        // the newest.
        synchronized (this) {
            if(locations.size() >= MAX_STORED_GEOPOSITIONS)
            	useInLieuOfCurrentPosition = locations.get(2);
            else
                useInLieuOfCurrentPosition = mLocation;
        }

        //Start getting nearby routeLinks.
        Geometry bbox = GeographicUtils.createBoundingBox(
        		useInLieuOfCurrentPosition.getCoordinate().getLatitude(), useInLieuOfCurrentPosition.getCoordinate().getLongitude(), accuracy);
        ArrayList<RouteLink> newRouteLinks = new ArrayList<RouteLink>();

        //Get all Routelinks that intersect the bbox!
        for(int i = 0; i < dbQueriedrouteLinks.size(); i++) {
			RouteLink proposedLink = dbQueriedrouteLinks.get(i);
			if(bbox.intersects(proposedLink.getShapeGeometry())) {
				newRouteLinks.add(proposedLink);
			}
		}

		RouteLink tempRouteLink = calcNearestRouteLink(newRouteLinks);

		// Null results are recorded too, so a missing match takes a slot in the three-entry
		// history.
		addToHistoricalRouteLinks(tempRouteLink);
		return getMatchedRouteLink();
	}


	/**
	 * Returns 1 if the quadkey is stored, 0 if a request was just sent, -1 if a request is still
	 * pending. Repeated calls for the same quadkey therefore send at most one request until
	 * onTrafficUpdate removes it from mHttpRequestIds.
	 */
	int loadQuadkey(String quadkey) {
		int rc = 0;

		// Check to see whether or not we should load a new quadkey
		if ( !mProvider.hasQuadkey(quadkey) ) {
			//Check if we're already fetching the data
			if(!mHttpRequestIds.contains(quadkey)) {
				// Quadkey has not been loaded yet, attempt to fetch it
				//Get quadkey via request
				mHttpRequestIds.add(quadkey);
				nlpApi.getQuadkeyLinkInfo(quadkey, this, null);
				rc = 0;
			}
			else
			{
				//waiting on results from server
				rc = -1;
			}
		} else {
			rc = 1;
		}
		return rc;
	}

	void lookahead() {
		double lookaheadDistance = 0.01;	// radius in degrees
		double baseAngleFromDranobexBearing = -90;
		double slatherAmount = 45;
		double fakeLongitude = mLocation.getCoordinate().getLongitude();
		double fakeLatitude = mLocation.getCoordinate().getLatitude();
		Coordinate newCenter = new Coordinate(fakeLongitude, fakeLatitude);

		// Load the quadkeys on a half circle ahead of the current heading
		for (int i = 0; i < 5; i++) {
			Point p = GeographicUtils.findPointUsingHeadingAndRadius(newCenter, mLocation.getHeading(), baseAngleFromDranobexBearing + i * slatherAmount, lookaheadDistance);
			String lookAheadQuadKey = calculateQuadkey(p.getY(), p.getX());
			loadQuadkey(lookAheadQuadKey);
		
		} // for i
	} // lookahead

	/**
	 * Expands level by level from the end point of routeLink: with numLevels 2, the result holds
	 * links leaving that end point plus links leaving their end points. The start link itself is
	 * never added, and the set drops repeats. routeLink must not be null.
	 */
	private HashSet<RouteLink> getApproximateRouteLinks(RouteLink routeLink, int numLevels) {
		HashSet<RouteLink> approximateRouteLinks = new HashSet<RouteLink>();

		if (numLevels > 0) {
			// Each entry holds an end point to expand from and the level it was reached at
			ArrayList<Object[]> workingPoints = new ArrayList<Object[]>();
			workingPoints.add(new Object[] {
					routeLink.getShapeGeometry().getPointN(routeLink.getShapeGeometry().getNumPoints() - 1),
					Integer.valueOf(0) });

			while (workingPoints.size() > 0) {
				Object[] currEntry = workingPoints.remove(0);
				Point workingPoint = (Point) currEntry[0];
				double lat = workingPoint.getY();
				double lng = workingPoint.getX();
				int level = (Integer) currEntry[1];

				ArrayList<RouteLink> outboundRouteLinks = mProvider.getOutboundRouteLinks(lat, lng);
				int n = outboundRouteLinks.size();
				for (int i = 0; i < n; i++) {
					RouteLink outboundRouteLink = outboundRouteLinks.get(i);
					if (!outboundRouteLink.equals(routeLink)) {
						approximateRouteLinks.add(outboundRouteLink);
						if (level + 1 < numLevels) {
							workingPoints.add(new Object[] {
									outboundRouteLink.getShapeGeometry().getPointN(outboundRouteLink.getShapeGeometry().getNumPoints() - 1),
									Integer.valueOf(level + 1) });
						}
					}
				}
			}
		}
		return approximateRouteLinks;
	}

	private synchronized void addToHistoricalLocations() {
		// Keeps the five newest locations, oldest first.
		if (locations.size() >= MAX_STORED_GEOPOSITIONS)
			locations.remove(0);
		locations.add(mLocation);
	}

	private void addToHistoricalRouteLinks(RouteLink r) {
		// Keeps the three newest results, oldest first.
		if(historicalRouteLinks.size() >= MAX_STORED_ROUTELINKS) {
			historicalRouteLinks.remove(0);
		}
		historicalRouteLinks.add(r);
	}
	
	/**
	 * Scanning from oldest, the first entry found at least twice among the stored links is
	 * returned. Reaching a null entry before any repeat returns null, and with no repeat the
	 * newest entry is returned.
	 */
	private RouteLink getMatchedRouteLink() {
		if(historicalRouteLinks.size() != 0) {
			RouteLink returnRouteLink = null;
			//Look for a RouteLink stored two or more times
			for(int i = 0; i < historicalRouteLinks.size(); i++) {
				int currMatches = 0;
				returnRouteLink = historicalRouteLinks.get(i);

				if(returnRouteLink == null)
					return null;

				for(int j = 0; j < historicalRouteLinks.size(); j++) {
					if(historicalRouteLinks.get(j) != null) {
						String currID = historicalRouteLinks.get(j).getLinkId();
						String ID = returnRouteLink.getLinkId();
						if (currID.compareTo(ID) == 0) {
							currMatches++;
						}
						if (currMatches >= 2) {
							return returnRouteLink;
						}
					}
				}
			}

			return returnRouteLink = historicalRouteLinks.get(historicalRouteLinks.size()-1);
		} else
			return null;
	}

	private void writeJsonToFile(RouteLink lastPassedRouteLink) {
		

		JsonObject routeObject = new JsonObject();
		JsonArray projectedRouteArray = new JsonArray();
		
		for(int i = 0; i < projectedRouteLinks.size(); i++) {
			JsonArray projectedRouteLinkArray = new JsonArray();
			RouteLink currRouteLink = projectedRouteLinks.get(i);
			LineString routeLinkGeom = currRouteLink.getShapeGeometry();

			for(Coordinate point : routeLinkGeom.getCoordinates()) {
				JsonObject currJsonOBJ = new JsonObject();
				currJsonOBJ.addProperty("latitude", point.y);
				currJsonOBJ.addProperty("longitude", point.x);
				projectedRouteLinkArray.add(currJsonOBJ);
			}
			projectedRouteArray.add(projectedRouteLinkArray);
		}

		routeObject.add("Projected_Routes", projectedRouteArray);
		
		try {
			//Make sure folders exists
			File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/linkMatching/");
			if (!direct.exists()) {
				direct.mkdirs();
			}
			
			File myFile = new File(direct, "routeMatches.json");

			if(!myFile.exists()) {
				myFile.createNewFile();
			}

			// Opened in append mode, so each call adds one JSON line after the previous ones.
			FileOutputStream fos = new FileOutputStream(myFile, true);
			fos.write(routeObject.toString().getBytes());
			fos.write('\n');
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * sb grows across calls and the file is overwritten with the whole buffer each time, so it
	 * holds every row written since this instance was created.
	 */
	private void writeToFile(RouteLink lastPassedRouteLink) {
		sb.append(mLocation.getCoordinate().getLatitude());
		sb.append(",");
		sb.append(mLocation.getCoordinate().getLongitude());
		sb.append(",");
		if(lastPassedRouteLink != null) {
			sb.append(lastPassedRouteLink.getLinkId());
			sb.append(",");
			sb.append(lastPassedRouteLink.getAddressInfo().getLabel());
			sb.append(",");

		}
		else {
			sb.append("null");
			sb.append(",");
			sb.append("null");
			sb.append(",");
		}
		if(mCurrentRouteLink != null) {
			sb.append(mCurrentRouteLink.getLinkId());
			sb.append(",");
			sb.append(mCurrentRouteLink.getAddressInfo().getLabel());
		}
		else {
			sb.append("null");
			sb.append(",");
			sb.append("null");
		}
		sb.append(",");
		sb.append(mCurrentQuadkey);
		sb.append(",");
		sb.append(mProvider.hasQuadkey(mCurrentQuadkey));
		sb.append('\n');

		String result = sb.toString();

		try {
			//Make sure folders exists
			File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/beanCounting/");
			if (!direct.exists()) {
				direct.mkdirs();
			}

			File myFile = new File(direct, "bean_counting.csv");

			if(!myFile.exists()) {
				myFile.createNewFile();
			}

			FileOutputStream fos = new FileOutputStream(myFile);
			fos.write(result.getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(DranobexError errorMessage) {
	}
	
	public interface OnNearestRouteLinkUpdateListener
	{
		public void onNearestRouteLinkUpdated(RouteLink routelink);
	}
	
	/**
	 * Returns 0 when the quadkey is already stored and a worker is scheduled, 1 when it is not; in
	 * that case the listener is not called for this location. The listener runs on the worker
	 * thread and may receive null.
	 */
	public int requestNearestRouteLinkUpdate(GeoPosition locationNode, RouteLink lastPassedRouteLink, final OnNearestRouteLinkUpdateListener listener) {
		mLocation = locationNode;
		mCurrentQuadkey = calculateQuadkey(mLocation.getCoordinate().getLatitude(), mLocation.getCoordinate().getLongitude());
		if ( hackyCheckToDiscardTiles ) {
			discardExpiredQuadkeys();
		}
		
		addToHistoricalLocations();
		
		//check to see if we are pending results from the server - if so schedule a request
		int res = loadQuadkey(mCurrentQuadkey);
		if ( res == 1 ) {

			Runnable fetchWorker = new Runnable() {				
				@Override
				public void run() {
					// The single-thread pool runs these workers one at a time, in submission
					// order.
					mCurrentRouteLink = getNearestRouteLink();
					if ( mCurrentRouteLink != null )
						lookahead();

					listener.onNearestRouteLinkUpdated(mCurrentRouteLink);
				}
			};
			mReadableThreadPool.execute(fetchWorker);
			res = 0;
		} else {
			if ( res == 0 ) {
				// Waypoint info is requested only alongside a fresh quadkey request, not while one
				// is pending.
				nlpApi.getWaypointLinkInfo(mLocation.getCoordinate().getLatitude(), mLocation.getCoordinate().getLongitude(), this, null);
			}
			res = 1;
		}
		return res;
	}

	/**
	 * Unlike the other overload, this neither updates mLocation nor the stored locations, and
	 * never schedules a worker. It returns 0 if the quadkey is stored, 1 otherwise.
	 */
	public int requestNearestRouteLinkUpdate(double latitude, double longitude, final OnNearestRouteLinkUpdateListener listener) {
		mCurrentQuadkey = calculateQuadkey(latitude, longitude);
		//check to see if we are pending results from the server - if so schedule a request
		int res = loadQuadkey(mCurrentQuadkey);
		if ( res == 1 ) {
			res = 0;
		} else {
			if ( res == 0 ) {
				nlpApi.getWaypointLinkInfo(latitude, longitude, this, null);
			}
			res = 1;
		}
		return res;
	}
	
	/**
	 * Only the vertices of the link are tested, not the segments between them.
	 */
	public boolean snapToRouteLink(RouteLink r, double lat, double lng) {
		//bounding check variables
		double geographicalDistance;
		double currRouteLinkLng;
		double currRouteLinkLat;
		boolean flag = false;

		// is the tap at the street?
		LineString tempRouteLinkPoints;
		tempRouteLinkPoints = r.getShapeGeometry();

		// Check whether any point of the RouteLink lies within SNAP_DISTANCE_IN_METERS metres of the tap
		for (int i = 0; i < tempRouteLinkPoints.getNumPoints(); i++) {
			currRouteLinkLat = tempRouteLinkPoints.getPointN(i).getY();
			currRouteLinkLng = tempRouteLinkPoints.getPointN(i).getX();
			geographicalDistance = GeographicUtils.geographicDistance(lat, lng, currRouteLinkLat, currRouteLinkLng);

			if (geographicalDistance < SNAP_DISTANCE_IN_METERS) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	public RouteLinkQuadkey getQuadFromDB(String Quadkey) {
		return mProvider.getQuadkey(Quadkey);
	}

	public ArrayList<RouteLink> getRouteLinkbyQuadkey(String Quadkey) {
		return mProvider.getRouteLinksByQuadkey(Quadkey);
	}
	
	public ArrayList<RouteLink> getRouteLinksByBBox (Envelope env) {
		return mProvider.getRouteLinksByBoundingBox(env);
	}

	@Override
	public void onTrafficUpdate(RouteLinks routeLinks, String quadkey) {
		if(routeLinks != null) {
			if(quadkey != null) {
				// Links are stored before the quadkey record, so hasQuadkey() only turns true once
				// the links are in the database. Removing the pending id afterwards lets
				// loadQuadkey() report 1 for this quadkey.
				mProvider.bulkAddRouteLinks(quadkey, routeLinks);
				RouteLinkQuadkey stuffToSave = new RouteLinkQuadkey();
				stuffToSave.setQuadkey(quadkey);
				// This timestamp is what discardExpiredQuadkeys() compares against the shelf life.
				stuffToSave.setCreateDa(new Timestamp(System.currentTimeMillis()));
				mProvider.addQuadkey(stuffToSave);
				mHttpRequestIds.remove(quadkey);
			} else {
				//get the most recently reported routelink abstraction and associate it to our object
				RouteLink nearestWaypoint = (RouteLink) routeLinks.getRouteLinks().get(0);
				nearestWaypoint.setLineString(nearestWaypoint.getShape());
			}
		}
	}
}
