/*
 * Holds one floor of a venue: a reference back to its Venue, an optional background image, tile
 * pairs and its outer areas. parseLevels sets the venue first and then adds areas through
 * addOuterArea.
 */
package com.nokia.maps.venuemaps;

import com.here.android.restricted.venuemaps.Level;
import com.here.android.restricted.venuemaps.OuterArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class VenueLevel implements Level {
    private Venue venue;
    private ImageOverlay backgroundImage = null;
    private Set<List<Integer>> tiles;

    private List<VenueOuterArea> outerAreas = new ArrayList<VenueOuterArea>();
    public Map<String, String> properties = new HashMap<String, String>();

    public final Venue getVenue() {
        return venue;
    }

    public final void setVenue(Venue venue) {
        this.venue = venue;
    }

    public final void setBackgroundImage(ImageOverlay image) {
        this.backgroundImage = image;
    }

    public final void setTiles(Set<List<Integer>> tiles) {
        this.tiles = tiles;
    }

    public final void addOuterArea(VenueOuterArea a) {
        // VenueOuterArea does not override equals, so only the very same object counts as present,
        // and the level reference is set only when the area is actually added.
        if (!outerAreas.contains(a)) {
            a.level = this;
            outerAreas.add(a);
        }
    }

    @Override
    public final List<OuterArea> getOuterAreas() {
        // Returns a new list typed as OuterArea, so changes made by callers do not reach this
        // level's own list.
        List<OuterArea> ret = new ArrayList<OuterArea>();
        for (OuterArea va : outerAreas) {
            ret.add(va);
        }
        return ret;
    }
}
