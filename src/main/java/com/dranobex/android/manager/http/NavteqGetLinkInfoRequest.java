/*
 * Builds the GET URL for a link info lookup as a fluent builder. The setters store the location
 * and the attribute choices and return this so calls can be chained, and toString assembles the
 * query string and passes it through Defaults.serverUrl. When both waypoint coordinates are set,
 * the waypoint takes precedence over the quadkey.
 */
package com.dranobex.android.manager.http;

import android.content.Context;

import com.dranobex.android.Defaults;

public class NavteqGetLinkInfoRequest {

	static final String[] DEFAULT_LINK_ATTRIBUTES = {
			"none",
			"ro",
			"sl",
			"sh"
		};
	static final String QUERY_PARAM_DELIM = "&";
	static final String QUERY_PARAM_LINK_ATTRIBUTES = "linkAttributes=";
	static final String QUERY_PARAM_QUADKEY = "quadkey=";
	static final String QUERY_PARAM_TOKEN = "token=";
	static final String QUERY_PARAM_VALUE_DELIM = ",";
	static final String QUERY_PARAM_WAYPOINT = "waypoint=geo!";
	
	Context mContext;
	/**
	 * Null means DEFAULT_LINK_ATTRIBUTES is used, while an empty array drops the linkAttributes
	 * parameter entirely.
	 */
	String[] mLinkAttributes;
	String mQuadkey;
	Double mWaypointLat;
	Double mWaypointLng;
	
	public NavteqGetLinkInfoRequest(Context context) {
		mContext = context;
	}
	
	/**
	 * Only drops the context reference, so toString can still build the URL afterwards because it
	 * never reads the context.
	 */
	public void destroy() {
		mContext = null;
	}
	
	public String getQuadkey() {
		return mQuadkey;
	}
	
	public NavteqGetLinkInfoRequest setLinkAttributes(String[] linkAttributes) {
		mLinkAttributes = linkAttributes;
		return this;
	}
	
	public NavteqGetLinkInfoRequest setQuadkey(String quadkey) {
		mQuadkey = quadkey;
		return this;
	}
	
	public NavteqGetLinkInfoRequest setWaypoint(Double lat, Double lng) {
		mWaypointLat = lat;
		mWaypointLng = lng;
		return this;
	}
	
	@Override
	public String toString() {
		StringBuilder queryString = new StringBuilder();
		queryString.append(QUERY_PARAM_TOKEN)
				.append("YOUR_NAVTEQ_TOKEN")
				.append(QUERY_PARAM_DELIM);
		// Both coordinates must be non-null, so a single set coordinate falls back to the quadkey
		// branch.
		if(mWaypointLat != null && mWaypointLng != null) {
			queryString.append(QUERY_PARAM_WAYPOINT)
			.append(mWaypointLat)
			.append(QUERY_PARAM_VALUE_DELIM)
			.append(mWaypointLng);
		} else {
			queryString.append(QUERY_PARAM_QUADKEY)
					.append(mQuadkey);
		}
		String[] linkAttributes = null;
		if(mLinkAttributes != null) {
			linkAttributes = mLinkAttributes;
		} else {
			linkAttributes = DEFAULT_LINK_ATTRIBUTES;
		}
		int numLinkAttributes = linkAttributes.length;
		if(numLinkAttributes > 0) {
			queryString.append(QUERY_PARAM_DELIM)
					.append(QUERY_PARAM_LINK_ATTRIBUTES);
			// Values are comma-joined, so the defaults give linkAttributes=none,ro,sl,sh.
			for(int i = 0, il = numLinkAttributes; i < il; i++) {
				if(i > 0) {
					queryString.append(QUERY_PARAM_VALUE_DELIM);
				}
				queryString.append(linkAttributes[i]);
			}
		}
		// The .json in the endpoint path is rewritten to .xml, which matches the XML that the SAX
		// response handler parses.
		String url = Defaults.serverUrl("http://prd.lbsp.navteq.com/routing/6.2/getlinkinfo.json?".replace(".json", ".xml") +
				queryString.toString());
		return url;
	}
}
