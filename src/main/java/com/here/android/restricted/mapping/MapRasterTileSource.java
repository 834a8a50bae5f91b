package com.here.android.restricted.mapping;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.here.android.common.GeoBoundingBox;
import com.here.android.mapping.MapOverlayType;

/**
 * MapRasterTileSource is a base class that defines a raster tile source to be used in the map.
 */
abstract public class MapRasterTileSource {

    /**
     * The implementation to which this tile source delegates.
     */
    protected com.nokia.maps.MapRasterTileSourceImpl m_impl;

    /**
     * An instance of MapRasterTileSource cannot be created directly. The methods in this a class
     * will be implemented in a subclass that should be used in the map.
     */
    protected MapRasterTileSource ()
    {
        // Runs before any subclass constructor body, so subclasses can already use m_impl. The
        // runtime class name is passed in slash form, e.g. "com.example.MyTiles" becomes
        // "com/example/MyTiles"; a '$' in a nested class name is kept.
        m_impl = new com.nokia.maps.MapRasterTileSourceImpl(getClass().getName().replace(".", "/"));
    }

    /**
     * Sets the overlay type of the raster tiles. This defines whether the overlay is custom type or
     * some predefined overlay type.
     *
     * @param overlayType a type of the overlay that will be used
     */
    public void setOverlayType(MapOverlayType overlayType) {
        m_impl.setOverlayType(overlayType);
    }

    /**
     * Gets the overlay type of the raster tiles.
     *
     * @return the overlay type
     */
    public MapOverlayType getOverlayType() {
        return m_impl.getOverlayType();
    }

    /**
     * Enables or disables transparency of the raster tiles.
     *
     * @param transparency enables transparency
     */
    public void setTransparency(Transparency transparency) {
        m_impl.setTransparency(transparency);
    }

    /**
     * Checks if raster tiles are set to be transparent.
     *
     * @return true, if transparency is enforced.
     */
    public boolean hasTransparency() {
        return m_impl.hasTransparency();
    }

    /**
     * Defines the size of the tile.
     *
     * @param pixelSize size of the tile in pixels
     */
    public void setTileSize(int pixelSize) {
        m_impl.setTileSize(pixelSize);
    }

    /**
     * Returns the size of the tile.
     *
     * @return size of the tile in pixels.
     */
    public int getTileSize() {
        return m_impl.getTileSize();
    }

    /**
     * Sets an area where tile data is available.
     *
     * @param boundingArea the geo bounding area
     */
    public void setBoundingArea(GeoBoundingBox boundingArea) {
        m_impl.setBoundingArea(boundingArea);
    }

    /**
     * Returns the area in which the tile data is available.
     *
     * @return the bounding box defining the area for tile data is available
     */
    public GeoBoundingBox getBoundingArea() {
        return m_impl.getBoundingArea();
    }

    /**
     * Hides the tile source at a zoom level.
     *
     * @param zoomLevel zoom level at which this tile source is hidden
     */
    public void hideAtZoomLevel(int zoomLevel) {
        m_impl.hideAtZoomLevel(zoomLevel);
    }

    /**
     * Shows the tile source at specific zoom level.
     *
     * @param zoomLevel zoom level at which this tile source is visible
     */
    public void showAtZoomLevel(int zoomLevel) {
        m_impl.showAtZoomLevel(zoomLevel);
    }

    /**
     * Hides the tile source for a given zoom range.
     *
     * @param minLevel index of min zoom level from which the tiles should hidden
     * @param maxLevel index of max zoom level after which the tiles should be shown again.
     */
    public void hideAtZoomRange(int minLevel, int maxLevel) {
        m_impl.hideAtZoomRange(minLevel, maxLevel);
    }

    /**
     * Shows the tile source for a zoom range.
     *
     * @param minLevel index of min zoom level from which this tile source is visible
     * @param maxLevel index of max zoom level after which this tile source is hidden.
     */
    public void showAtZoomRange(int minLevel, int maxLevel) {
        m_impl.showAtZoomRange(minLevel, maxLevel);
    }

    /**
     * Check if the tile source is shown at the given zoom level.
     *
     * @param zoomLevel the zoom level to be checked
     * @return true if the zoom level is shown
     */
    public boolean isShownAtZoomLevel(int zoomLevel) {
        return m_impl.isShownAtZoomLevel(zoomLevel);
    }

    /**
     * Enables or disables the caching of the loaded tiles.
     *
     * @param cache Enables the caching
     */
    public void setCachingEnabled(boolean cache) {
        m_impl.setCached(cache);
    }

    /**
     * Returns true if caching is enabled.
     *
     * @return true if caching is enabled.
     */
    public boolean isCachingEnabled() {
        return m_impl.getCached();
    }

    /**
     * Sets the path to the folder where the cached data will be stored.
     *
     * @param path the folder name where the cached data will be stored.
     */
    public void setCachePrefix(String path) {
        m_impl.setCachePrefix(path);
    }

    /**
     * Sets the expiration time for the cache.
     *
     * @param expiration the expiration time of the tile cache.
     */
    public void setCacheExpiration(int expiration) {
        m_impl.setCacheExpiration(expiration);
    }

    /**
     * Gets the expiration time for the cache.
     *
     * @return the expiration time of the tile cache.
     */
    public int getCacheExpiration() {
        return m_impl.getCacheExpiration();
    }

    /**
     * Gets the z-index of the tile source.
     *
     * @return the z-index
     */
    public int getZIndex() {
        return m_impl.getZIndex();
    }

    /**
     * Sets the z-index of the tile source.
     *
     * @param zIndex the z-index
     */
    public void setZIndex(int zIndex) {
        m_impl.setZIndex(zIndex);
    }

    /*
     * Decodes the tile returned by getTile into ARGB pixels, followed by the
     * image width and height as the last two elements.
     */
    protected int[] getTileInternal(int x, int y, int zoom) {
        // Returns null when getTile yields null or the bytes cannot be decoded as an image, so
        // callers must handle a null result.
        byte[] data = getTile(x, y, zoom);
        int[] bitmap = null;
        if (data != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Requests ARGB_8888 so that each int from getPixels is one 32-bit ARGB pixel.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            final Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (image != null) {
                // two extra elements hold the image dimension (width and height)
                final int width = image.getWidth();
                final int height = image.getHeight();
                // Pixels are followed by width and height. For a 256x256 tile the array holds
                // 65538 ints: pixels at 0..65535, width at 65536 and height at 65537.
                bitmap = new int[width * height + 2];
                // The stride equals the width, so rows are packed back to back with no padding.
                // This places the dimensions right after the last pixel.
                image.getPixels(bitmap, 0, width, 0, 0, width, height);

                bitmap[width*height] = width;
                bitmap[width*height + 1] = height;
            }
        }
        return bitmap;
    }

    /**
     * Checks if the specific raster tile is available.
     *
     * @param x the column value of the tile.
     * @param y the row value of the tile.
     * @param zoomLevel the zoom level of the tile.
     */
    abstract public boolean hasTile(int x, int y, int zoomLevel);

    /**
     * Gets the tile raster or vector data.
     *
     * @param x the column value of the tile.
     * @param y the row value of the tile.
     * @param zoomLevel the zoom level of the tile.
     */
    abstract public byte[] getTile(int x, int y, int zoomLevel);

    /**
     *
     * An enum class to describe the transparency of a map layer.
     */
    public enum Transparency {

        /**
         * Render transparent raster graphics on the map layer (e.g. overlays).
         */
        TRANSPARENCY_ON,

        /**
         * Don't render transparent raster graphics on the map layer (e.g. maps tiles).
         */
        TRANSPARENCY_OFF
    }

    /**
     * Converting x, y, levelOfdetail into a quadkey
     */
    public static class MapTileSystemHelper {

        /**
         * Converts tile XY coordinates into a QuadKey at a specified level of detail.
         *
         * @param tileX    X Coordinate of the tile
         * @param tileY    Y Coordinate of the tile
         * @param levelOfDetail Level of detail to which the quadkey is to be generated.
         *
         * @return quadkey
         */
        public static String tileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
            StringBuilder quadKey = new StringBuilder();
            // Emits one digit per level, most significant bit first; each digit is xBit + 2 *
            // yBit. For tileX=3, tileY=5 and level 3 the result is "213". A level of 0 or less
            // gives an empty string, and bits of tileX/tileY above the level are ignored.
            for (int i = levelOfDetail; i > 0; i--) {
                char digit = '0';
                int mask = 1 << (i - 1);
                if ((tileX & mask) != 0) {
                    digit++;
                }
                if ((tileY & mask) != 0) {
                    // Two increments add 2 for the y bit, so the digit falls in '0'..'3'.
                    digit++;
                    digit++;
                }
                quadKey.append(digit);
            }
            return quadKey.toString();
        }
    }
}
