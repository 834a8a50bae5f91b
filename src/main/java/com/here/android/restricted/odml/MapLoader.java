package com.here.android.restricted.odml;

import java.util.List;

/**
 * Defines an interface for the class for loading map data from the network resource. The maps data
 * packages are managed using MapPackages.
 */
public interface MapLoader  {

    /**
     * Adds the MapLoader listener, listeners will be notified of map data loading status.
     *
     * @param mapLoaderListener the MapLoader listener to be added
     */
    void addMapLoaderListener(MapLoaderListener mapLoaderListener);

    /**
     * Removes the MapLoader listener.
     *
     * @param mapLoaderListener the MapLoader listener to be removed
     */
    void removeMapLoaderListener(MapLoaderListener mapLoaderListener);

    /**
     * Gets the tree of MapPackages. Arrays of top level map packages are stored in the onComplete
     * callback's listener(global catalogue). If there are no children of a particular map package,
     * then it is a leaf in the tree.
     *
     * This call is asynchronous, use MapLoaderListener to receive result of this operation.
     *
     * @return false if operation cannot be started for other reasons, true if operation started.
     */
    boolean getMapPackages();

    /**
     * Instructs the MapLoader whether the given map data packages have to be installed.
     *
     * This call is asynchronous, use MapLoaderListener to receive result of this operation.
     *
     * @param ids the array of map data package ids that need to be installed.
     * @return false if operation cannot be started for other reasons, true if operation started.
     */
    boolean installMapPackages(List<Integer> ids);

    /**
     * Gets the status of the map data packages. If one or more data packages are disabled or not
     * installed completely an indication is given that a map update is required.
     *
     * This call is asynchronous, use MapLoaderListener to receive result of this operation.
     *
     * @return false if operation cannot be started for other reasons, true if operation started.
     */
    boolean checkForMapDataUpdate();

    /**
     * Instructs the MapLoader to load the maps data packages from the network resource.
     *
     * This call is asynchronous, use MapLoaderListener to receive result of this operation.
     *
     * @return false if operation cannot be started for other reasons, true if operation started.
     */
    boolean performMapDataUpdate();

    /**
     * Instructs the MapLoader to uninstall the  maps data packages.
     *
     * This call is asynchronous, use MapLoaderListener to receive result of this operation.
     *
     * @param ids the map data package ids to be uninstalled.
     * @return false if operation cannot be started for other reasons, true if operation started.
     */
    boolean uninstallMapPackages(List<Integer> ids);

    /**
     * Instructs the MapLoader to cancel the current operation.
     *
     * This call synchronous.
     *
     * @return true if an operation was cancelled, false otherwise.
     */
    boolean cancelCurrentOperation();
}
