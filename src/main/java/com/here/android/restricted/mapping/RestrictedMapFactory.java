package com.here.android.restricted.mapping;

import com.here.android.common.GeoCoordinate;
import com.here.android.common.Image;
import com.here.android.restricted.common.ConnectionInfo;
import com.here.android.restricted.common.Vector3d;
import com.here.android.restricted.routing.RoutingMode;
import com.here.android.restricted.streetlevel.StreetLevelBillboard;
import com.here.android.restricted.streetlevel.StreetLevelBillboardOrientation;
import com.here.android.restricted.streetlevel.StreetLevelCoverage;
import com.here.android.restricted.streetlevel.StreetLevelCoverageListener;
import com.here.android.restricted.streetlevel.StreetLevelIcon;
import com.here.android.restricted.streetlevel.StreetLevelIconPlacement;
import com.here.android.restricted.streetlevel.StreetLevelIconSize;
import com.here.android.restricted.streetlevel.StreetLevelModel;
import com.here.android.routing.RoutingOptions;
import com.here.android.routing.RoutingType;
import com.here.android.routing.TransportMode;

import java.io.FileNotFoundException;
import java.util.EnumSet;

/**
 * Restricted map factory is used to create additional restricted content.
 */
abstract public class RestrictedMapFactory {

    /**
     * Private constructor to prevent initialization.
     */
    private RestrictedMapFactory() {}

    /**
     * Creates a new map instance and initializes the optimized map data.
     *
     * @param path a Sub-folder within application's cache folder were phoenix files are stored.
     *             Multiple maps can share the same optimized map files. The folder is only created
     *             if the optimized map files need to be copied.
     * @param fileName the name of the optimized map file without extension as version and extension
     *                 are added by the API.
     * @return the new map instance
     * @throws java.io.FileNotFoundException if the optimized map files cannot be copied over or
     *                                       initialized
     */
    public static Map createCustomMap(String path, String fileName)
        throws FileNotFoundException {
        // Any FileNotFoundException from copying or initializing the optimized map files comes
        // from the delegate and passes straight to the caller.
        return getInstance().createCustomMap(path, fileName);
    }

    /**
     * Creates a StreetLevelModel.
     *
     * @return a StreetLevelModel
     */
    public static StreetLevelModel createStreetLevelModel() {
        // Every public method here is a static pass-through to one shared delegate. The first call
        // of any of them creates that delegate through getInstance.
        return getInstance().createStreetLevelModel();
    }

    /**
     * Creates a StreetLevelIcon.
     *
     * @param geoCoordinate Geo coordinate at which the icon will be added on the panorama
     * @param image the image
     * @return a StreetLevelIcon
     */
    public static StreetLevelIcon createStreetLevelIcon(GeoCoordinate geoCoordinate,
                                                        Image image) {
        return getInstance().createStreetLevelIcon(geoCoordinate, image);
    }

    /**
     * Creates a StreetLevelIconSize.
     *
     * @param width is the width in screen pixels
     * @param height is the height in screen pixels
     * @return a StreetLevelIconSize
     */
    public static StreetLevelIconSize createStreetLevelIconSize(int width, int height) {
        return getInstance().createStreetLevelIconSize(width, height);
    }

    /**
     * Creates a StreetLevelIconPlacement.
     *
     * @param horizontalPlacement is the horizontal placement of the icon; left, center or right
     * @param verticalPlacement is the vertical placement of the icon; upper, center or lower
     * @param offsetPixels is the offset from the position in screen pixels to the icon should be
     *                     placed
     * @return a StreetLevelIconPlacement object
     */
    public static StreetLevelIconPlacement createStreetLevelIconPlacement(
            StreetLevelIconPlacement.HorizontalPlacement horizontalPlacement,
            StreetLevelIconPlacement.VerticalPlacement verticalPlacement,
            float offsetPixels) {
        // The placement values and offset are passed as given; nothing is validated at this level.
        return getInstance().createStreetLevelIconPlacement(
                horizontalPlacement, verticalPlacement, offsetPixels);
    }

    /**
     * Creates a new street level billboard with the given location and image.
     *
     * @param geoCoordinate Geo coordinate at which the billboard will be added on the panorama
     * @param image the image
     * @return a StreetLevelBillboard
     */
    public static StreetLevelBillboard createStreetLevelBillboard(GeoCoordinate geoCoordinate,
                                                        Image image) {
        return getInstance().createStreetLevelBillboard(geoCoordinate, image);
    }

    /**
     * Creates {@link com.here.android.restricted.streetlevel.StreetLevelBillboardOrientation} object
     * for the given orientation and vectors.
     *
     * @param orientation the orientation of the billboard
     * @param vector1 an axis to define orientation of the plane
     * @param vector2 an axis that must be perpendicular to vector1
     * @return {@link com.here.android.restricted.streetlevel.StreetLevelBillboardOrientation} object
     */

    public static StreetLevelBillboardOrientation createStreetLevelBillboardOrientation(
             StreetLevelBillboardOrientation.Orientation orientation,
             Vector3d vector1, Vector3d vector2) {
        // The perpendicularity that vector2 requires is not checked here. The Vector3d objects are
        // handed on as they are, so a caller changing them afterwards may affect the result.
        return getInstance().createStreetLevelBillboardOrientation(orientation, vector1, vector2);
    }

    /**
     * Creates a StreetLevelCoverage.
     *
     * @param listener a listener for StreetLevelCoverage coverage event
     * @return a StreetLevelCoverage
     */
    public static StreetLevelCoverage createStreetLevelCoverage(
            StreetLevelCoverageListener listener) {
        return getInstance().createStreetLevelCoverage(listener);
    }

    /**
     * Creates a RoutingMode.
     *
     * @return a restricted RoutingMode
     */
    public static RoutingMode createRoutingMode() {
        return getInstance().createRoutingMode();
    }

    /**
     * Creates a RoutingMode.
     *
     * @param routingType is the used routing type
     * @param transportMode is the used transport mode
     * @param routingOptionsSet is a set of routing options that are used in routing
     *
     * @return a restricted RoutingMode
     */
    public static RoutingMode createRoutingMode(RoutingType routingType,
            TransportMode transportMode, EnumSet<RoutingOptions> routingOptionsSet) {
            // The EnumSet is passed by reference, not copied, at this level.
            return getInstance().createRoutingMode(routingType, transportMode, routingOptionsSet);
    }

    /**
     * Gets the information of the connection.
     *
     * @return the connection info
     */
    public static ConnectionInfo getConnectionInfo() {
        // This returns whatever ConnectionInfo the shared delegate provides, so every caller gets
        // data from the same underlying instance.
        return getInstance().getConnectionInfo();
    }


    /**
     * Creates a new map instance.
     *
     * @return the new map instance
     */
    public static Map createMap() {
        return getInstance().createMap();
    }

    /**
     * The lock object for the instance.
     */
    private static final Object lock = new Object();

    /**
     * The reference of the instance.
     */
    private static com.nokia.maps.RestrictedMapFactory instance = null;

    /**
     * Gets the singleton instance of this class.
     *
     * @return a platform instance
     */
    private static com.nokia.maps.RestrictedMapFactory getInstance() {
        // The lock covers both the check and the creation, so concurrent first calls still build
        // exactly one delegate. Every later call also takes the monitor.
        synchronized (lock) {
            if (instance == null) {
                // The delegate is created lazily on first use and is never replaced or cleared
                // afterwards.
                instance = new com.nokia.maps.RestrictedMapFactory();
            }
            return instance;
        }
    }

}
