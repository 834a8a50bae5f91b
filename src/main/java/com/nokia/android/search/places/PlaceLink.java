/*
 * A discovery result for one place, with summary data such as position, distance, rating and
 * category. getDetailsRequest returns the PlaceRequest for the full Place.
 */
package com.nokia.android.search.places;

import com.nokia.android.common.GeoBoundingBox;
import com.nokia.android.common.GeoCoordinate;

public interface PlaceLink extends DiscoveryResult<Place> {
    public double getAverageRating();
    public GeoBoundingBox getBoundingBox();
    public Category getCategory();
    public PlaceRequest getDetailsRequest();
    public double getDistance();
    public GeoCoordinate getPosition();
    public boolean getSponsored();
    public String getVicinity();
}
