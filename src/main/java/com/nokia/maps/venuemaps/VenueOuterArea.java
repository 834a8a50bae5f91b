/*
 * Represents an outer area of a level: an id, a polygon, a per-language name, accessor and media
 * references, and its spaces. It also acts as a connector node through its id. VenueJsonParser
 * fills it through the setters, and VenueLevel.addOuterArea sets level.
 */
package com.nokia.maps.venuemaps;

import com.here.android.common.GeoCoordinate;
import com.here.android.common.GeoPolygon;
import com.here.android.mapping.MapFactory;
import com.here.android.restricted.venuemaps.OuterArea;
import com.here.android.restricted.venuemaps.Space;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class VenueOuterArea implements OuterArea, VenueConnector.Node {
    /**
     * Assigned by VenueLevel.addOuterArea when the area is added.
     */
    VenueLevel level;
    private String id;
    private List<GeoCoordinate> coordinates;
    private List<AccessorRef> accessorRefs = new ArrayList<AccessorRef>();
    private List<ZoomIcon> mediaRefs = new ArrayList<ZoomIcon>();
    private List<VenueSpace> spaces = new ArrayList<VenueSpace>();
    private LocalizedText name = new LocalizedText();
    public Map<String, String> properties = new HashMap<String, String>();

    public final void setId(String id) {
        this.id = id;
    }

    @Override
    public final String getId() {
        return id;
    }

    public final LocalizedText getNameText() {
        return name;
    }

    public final void setAccessorRefs(List<AccessorRef> accessorRefs) {
        this.accessorRefs = accessorRefs;
    }

    public final void setMediaRefs(List<ZoomIcon> mediaRefs) {
        this.mediaRefs = mediaRefs;
    }

    public final void setSpaces(List<VenueSpace> spaces) {
        this.spaces = spaces;
    }

    @Override
    public final List<Space> getSpaces() {
        // Copies into a new list typed as Space, so callers cannot change the stored spaces
        // through it.
        List<Space> ret = new ArrayList<Space>();
        for (VenueSpace space : spaces) {
            ret.add(space);
        }
        return ret;
    }

    public final void setCoordinates(List<GeoCoordinate> coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public final GeoPolygon getGeometry() {
        // Builds a new polygon from the stored coordinates on each call.
        return MapFactory.createGeoPolygon(coordinates);
    }

    @Override
    public final String getName() {
        return name.getDefaultText();
    }
}
