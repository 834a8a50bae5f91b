package com.here.android.restricted.mapping;

/**
 * Class that defines the URL for the raster tile source to be used in the map.
 */

public abstract class UrlMapRasterTileSourceBase extends MapRasterTileSource {
	/**
	 * Default constructor.
	 */
	public UrlMapRasterTileSourceBase() {
		// m_impl already exists here because the superclass constructor created it. Every
		// URL-based source is switched to tile mode before any subclass code runs.
		m_impl.setTileMode();
	}

	/**
	 * Returns the URL of the requested tile.
	 * 
	 * @param column
	 *            The column of the requested tile.
	 * @param row
	 *            The row of the requested tile.
	 * @param zoomLevel
	 *            The zoom level of the requested tile.
	 * @return The URL of the requested tile.
	 */
	public abstract String getUrl(int column, int row, int zoomLevel);

	/*
	 * Always returns false in this mode.
	 * 
	 * @see com.here.android.restricted.mapping.MapRasterTileSource#
	 * hasTile(int, int, int)
	 */
	@Override
	public final boolean hasTile(int column, int row, int zoomLevel) {
		// This is final so subclasses cannot override it, and it always returns false. In this
		// mode tiles are located through getUrl instead.
		return false;
	}

	/*
	 * Always returns null in this mode.
	 * 
	 * @see com.here.android.restricted.mapping.MapRasterTileSource#
	 * getTile(int, int, int)
	 */
	@Override
	public final byte[] getTile(int column, int row, int zoomLevel) {
		// This is always null, so getTileInternal returns null for every URL-based source.
		return null;
	}
}
