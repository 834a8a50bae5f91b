/*
 * Context for a discovery: an address, a bounding box, coordinates, a title and whether the
 * location has moved.
 */
package com.nokia.maps;

import com.nokia.android.search.Address;

public interface DiscoveryContext {
    public Address getAddress();
    public com.nokia.android.common.GeoBoundingBox getBoundingBox();
    public com.nokia.android.common.GeoCoordinate getCoordinates();
    public boolean getLocationHasMoved();
    public String getTitle();
}
