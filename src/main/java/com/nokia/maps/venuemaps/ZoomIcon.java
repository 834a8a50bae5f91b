package com.nokia.maps.venuemaps;

import com.here.android.common.GeoCoordinate;

import java.util.HashMap;
import java.util.Map;

/**
 * Icon with URLs keyed by zoom level. minZoom and maxZoom bound the zooms holding a URL, and
 * MAX_VALUE with MIN_VALUE means none.
 */
final class ZoomIcon {
    /**
     * id of ZoomIcon
     */
    public String id;
    /**
     * center position of ZoomIcon
     */
    public GeoCoordinate center;
    /**
     * default Icon Url
     */
    public String defaultUrl;
    /**
     * zoom limit for ZoomIcon
     */
    public int zoomLimit = 20;

    private Map<Integer, String> urlsByZoom = new HashMap<Integer, String>();
    private int minZoom = Integer.MAX_VALUE;
    int maxZoom = Integer.MIN_VALUE;

    /**
     * Stores the URL for a zoom level and keeps the known zoom range up to date;
     * a null URL at the range's edge shrinks the range.
     */
    public final void putUrl(int zoom, String url) {
        urlsByZoom.put(zoom, url);

        if (url == null) {
            if (zoom <= minZoom) {
                // Moves the edge inward past zooms whose URL is null and stops once the range is
                // empty. A null inside the range leaves it unchanged.
                while (minZoom <= maxZoom && urlsByZoom.get(minZoom) == null) {
                    minZoom++;
                }
            } else if (zoom >= maxZoom) {
                while (minZoom <= maxZoom && urlsByZoom.get(maxZoom) == null) {
                    maxZoom--;
                }
            }
            if (minZoom > maxZoom) {
                minZoom = Integer.MAX_VALUE;
                maxZoom = Integer.MIN_VALUE;
            }
        } else {
            if (zoom < minZoom)
                minZoom = zoom;
            if (zoom > maxZoom)
                maxZoom = zoom;
        }
    }

    /**
     * Gets URL for a given zoom level.
     */
    public final String getUrl(int zoom) {
        String result = null;

        // Falls back to the nearest lower zoom that has a URL. With URLs at 17 and 20, zoom 19
        // gives the URL for 17. Above maxZoom or below minZoom the result is null.
        if (zoom <= maxZoom) {
            while (zoom >= minZoom) {
                result = urlsByZoom.get(zoom);
                if (result != null) {
                    break;
                } else {
                    zoom--;
                }
            }
        }

        return result;
    }

    /**
     * Sets URLs for a given zoom levels
     */
    public final void setUrls(Map<Integer, String> urls) {
        // Reset first, so the range comes only from the new map. Its key order does not matter
        // because putUrl only widens the range.
        urlsByZoom.clear();
        minZoom = Integer.MAX_VALUE;
        maxZoom = Integer.MIN_VALUE;

        if (urls != null) {
            for (int zoom : urls.keySet()) {
                putUrl(zoom, urls.get(zoom));
            }
        }
    }
}
