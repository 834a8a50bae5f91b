package com.here.android.restricted.mapping;

import com.here.android.common.GeoCoordinate;
import com.here.android.mapping.MapProxyObject;

/**
 * A TrafficEventObject is a traffic event drawn on the map.
 *
 * TrafficEventObject has a map marker and TrafficEvent related to it.
 */
public interface TrafficEventObject extends MapProxyObject {

    /**
     * Returns the geo coordinate of the map marker object.
     *
     * @return geo coordinate of the object
     */
    GeoCoordinate getCoordinate();

    /**
     * Returns TrafficEvent related to the event.
     *
     * @return traffic event related to this object
     */
    TrafficEvent getTrafficEvent();
 }
