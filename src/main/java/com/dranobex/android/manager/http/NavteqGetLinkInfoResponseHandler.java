/*
 * Collects route links from a link info XML response through SAX callbacks. startElement opens a
 * RouteLink only for link elements whose type attribute contains privatetransportlink, and it
 * starts a text buffer for the four child elements it reads. characters fills that buffer, and
 * endElement turns the text into RouteLink fields. A finished link is kept only if it received a
 * link id. getRouteLinks hands back everything gathered, and one handler instance keeps
 * accumulating across every document it parses.
 */
package com.dranobex.android.manager.http;

import com.nokia.android.common.GeoBoundingBox;
import com.nokia.android.common.GeoCoordinate;
import com.nokia.android.mapping.MapFactory;
import com.dranobex.android.model.RouteLink;
import com.dranobex.android.util.GeographicUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.ext.DefaultHandler2;

public class NavteqGetLinkInfoResponseHandler extends DefaultHandler2 {

	static final String LAT_LNG_DELIM = ",";
	static final String LOGNAME = "Dranobex.NavteqGetLinkInfoResponseHandler";
	static final String POINT_STRING_DELIM = "|";
	static final String PRIVATE_TRANSPORT_LINK_TYPE = "privatetransportlink";
	static final String SHAPE_STRING_DELIM = " ";
	static final String XML_ATTRIBUTE_LINK_TYPE = "type";
	static final String XML_ELEMENT_LINK = "link";
	static final String XML_ELEMENT_LINK_ID = "linkid";
	static final String XML_ELEMENT_SHAPE = "shape";
	static final String XML_ELEMENT_SPEED_LIMIT = "speedlimit";
	static final String XML_ELEMENT_STREET = "roadname";
	
	/**
	 * Non-null only while inside a captured child element; characters can arrive in several
	 * chunks, so text is appended until the closing tag.
	 */
	StringBuilder mBuffer;
	/**
	 * Holds the link currently being filled, or null outside an accepted link, which makes
	 * endElement ignore every element in between.
	 */
	RouteLink mRouteLink;
	ArrayList<RouteLink> mRouteLinks = new ArrayList<RouteLink>();
	
	@Override
	public void characters(char[] ch, int start, int length) {
		if(mBuffer != null) {
			mBuffer.append(ch, start, length);
		};
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		if(mRouteLink == null) {
			return;
		}
		String elementName = localName.toLowerCase(Locale.ENGLISH);
		if(XML_ELEMENT_LINK.equals(elementName)) {
			// Links that never received a linkid are discarded here.
			if(mRouteLink != null && mRouteLink.getLinkId() != null) {
				mRouteLinks.add(mRouteLink);
			}
			mRouteLink = null;
		} else if(mBuffer != null && mBuffer.length() > 0) {
			if(XML_ELEMENT_LINK_ID.equals(elementName)) {
				mRouteLink.setLinkId(mBuffer.toString());
				mBuffer = null;
			} else if(XML_ELEMENT_SHAPE.equals(elementName)) {
				String shape = mBuffer.toString();
				mBuffer = null;
				// Shape text is space-separated lat,lng pairs. For example, "52.5,13.4 52.6,13.5"
				// sets the start point to 52.5/13.4 and the point string to "52.5,13.4|52.6,13.5".
				String[] latLng = shape.split(SHAPE_STRING_DELIM);
				int numLatLng = latLng.length;
				if(numLatLng > 0) {
					ArrayList<GeoCoordinate> points = new ArrayList<GeoCoordinate>(numLatLng);
					StringBuilder pointString = new StringBuilder();
					for(int i = 0, il = numLatLng; i < il; i++) {
						String[] tokens = latLng[i].split(LAT_LNG_DELIM);
						double lat = Double.parseDouble(tokens[0]);
						double lng = Double.parseDouble(tokens[1]);
						if(i == 0) {
							mRouteLink.setStartPointLat(lat);
							mRouteLink.setStartPointLng(lng);
						} else {
							pointString.append(POINT_STRING_DELIM);
						}
						pointString
							.append(lat)
							.append(LAT_LNG_DELIM)
							.append(lng);
						points.add(MapFactory.createGeoCoordinate(lat, lng));
					}
					mRouteLink.setPointString(pointString.toString());
					
					GeoBoundingBox  boundingBox = null;
					// With a single point, the box comes from createGeoBoundingBox rather than
					// from covering the points.
					if(points.size() > 1) {
						boundingBox = GeographicUtils.coverAll(points);
					} else {
						boundingBox = MapFactory.createGeoBoundingBox();
					}
					
					// Grow the bounding box by 10 meters on every side
					GeoCoordinate topLeft = boundingBox.getTopLeft();
					GeoCoordinate bottomRight = boundingBox.getBottomRight();
					double latitudeSpan = GeographicUtils.calculateLatitudeSpanOnSameLongitudialLine(10.0F);
					// The width of a longitude degree varies with latitude, so this span is
					// computed separately at each corner's latitude, while the latitude span is
					// shared.
					double longitudeSpan = GeographicUtils.calculateLongitudeSpanOnSameLatitudeLevel(10.0F, topLeft.getLatitude(), topLeft.getLongitude());
					// Top-left moves north and west, and bottom-right moves south and east.
					topLeft = MapFactory.createGeoCoordinate(
							topLeft.getLatitude() + latitudeSpan,
							topLeft.getLongitude() - longitudeSpan);
					longitudeSpan = GeographicUtils.calculateLongitudeSpanOnSameLatitudeLevel(10.0F, bottomRight.getLatitude(), bottomRight.getLongitude());
					bottomRight = MapFactory.createGeoCoordinate(
							bottomRight.getLatitude() - latitudeSpan,
							bottomRight.getLongitude() + longitudeSpan);
					double bboxMinLat = topLeft.getLatitude();
					double bboxMaxLat = bottomRight.getLatitude();
					double bboxMinLng = topLeft.getLongitude();
					double bboxMaxLng = bottomRight.getLongitude();
					// Min and max are ordered by comparing values rather than by corner names, so
					// the stored box is ordered whichever way the corners lie.
					if(bottomRight.getLatitude() < topLeft.getLatitude()) {
						bboxMinLat = bottomRight.getLatitude();
						bboxMaxLat = topLeft.getLatitude();
					}
					if(bottomRight.getLongitude() < topLeft.getLongitude()) {
						bboxMinLng = bottomRight.getLongitude();
						bboxMaxLng = topLeft.getLongitude();
					}
					mRouteLink.setBboxMinLat(bboxMinLat);
					mRouteLink.setBboxMinLng(bboxMinLng);
					mRouteLink.setBboxMaxLat(bboxMaxLat);
					mRouteLink.setBboxMaxLng(bboxMaxLng);
				}
			} else if(XML_ELEMENT_SPEED_LIMIT.equals(elementName)) {
				// The speed limit text must parse as a double, otherwise the NumberFormatException
				// propagates out of the parse.
				mRouteLink.setSpeedLimit(Double.parseDouble(mBuffer.toString()));
				mBuffer = null;
			} else if(XML_ELEMENT_STREET.equals(elementName)) {
				mRouteLink.setStreet(mBuffer.toString());
				mBuffer = null;
			}
		}
	}
	
	/**
	 * Returns null, not an empty array, when no link was collected.
	 */
	public RouteLink[] getRouteLinks() {
		RouteLink[] routeLinks = null;
		int numRouteLinks = mRouteLinks.size();
		if(numRouteLinks > 0) {
			routeLinks = mRouteLinks.toArray(new RouteLink[numRouteLinks]);
		}
		return routeLinks;
	}
	
	// External entities are never loaded
	@Override
	public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
		return new InputSource(new StringReader(""));
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String elementName = localName.toLowerCase(Locale.ENGLISH);
		// Matching uses lower-cased local names and a substring test on the type, so letter case
		// in the response does not matter.
		if(XML_ELEMENT_LINK.equals(elementName)) {
			String linkType = attributes.getValue(XML_ATTRIBUTE_LINK_TYPE).toLowerCase(Locale.ENGLISH);
			if(linkType.indexOf(PRIVATE_TRANSPORT_LINK_TYPE) != -1) {
				mRouteLink = new RouteLink();
			}
		} else if(mRouteLink != null &&
				(XML_ELEMENT_LINK_ID.equals(elementName) ||
				XML_ELEMENT_SHAPE.equals(elementName) ||
				XML_ELEMENT_SPEED_LIMIT.equals(elementName) ||
				XML_ELEMENT_STREET.equals(elementName))) {
			mBuffer = new StringBuilder();
		}
	}
}
