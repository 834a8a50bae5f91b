package com.here.android.restricted.odml;

/**
 * Defines an interface for the class for getting notifications on the maps data loading status.
 */
public interface MapLoaderListener {

    /**
     * On complete is called when the operation has succeeded or failed e.g. after calling
     * MapLoader.getMapPackages.
     *
     * @param mapPackage the root of the map tree
     * @param resultCode result code of the operation
     */
    void onGetMapPackagesComplete(MapPackage mapPackage,
                                  MapLoaderResultCode resultCode);

    /**
     * On complete is called when the operation has succeeded or failed e.g. after calling
     * MapLoader.installMapPackages.
     *
     * @param rootMapPackage the root map package
     * @param resultCode     result code of the operation
     */
    void onInstallMapPackagesComplete(MapPackage rootMapPackage,
                                      MapLoaderResultCode resultCode);


    /**
     * On complete is called when the operation has succeeded or failed e.g. after calling
     * MapLoader.uninstallMapPackages.
     *
     * @param rootMapPackage the root map package
     * @param resultCode     result code of the operation
     */
    void onUninstallMapPackagesComplete(MapPackage rootMapPackage,
                                      MapLoaderResultCode resultCode);


    /**
     * On complete is called when the operation has succeeded or failed e.g. after calling
     * MapLoader.checkForMapDataUpdate.
     *
     * @param updateAvailable indicates if any of the map data packages have an update; true if there
     *                        is at least one package that can be updated and the operation is
     *                        successfully performed, false otherwise
     * @param oldVersion      previous maps version
     * @param newVersion      new maps version
     * @param resultCode      result code of the operation, possible values:
     *                        * OPERATION_SUCCESSFUL: after the operation was successfully completed
     *                        * MapLoaderResultCode.NO_CONNECTIVITY: returned on connection failures
     *                        * MapLoaderResultCode.INVALID_PARAMETERS: result depends on the input
     *                        parameters and maps contents (e.g. invalid city)
     *                        * MapLoaderResultCode.DISK_CACHE_LOCKED: returned when maps contents are
     *                        currently locked for modifications by another process
     */
    void onCheckForUpdateComplete(boolean updateAvailable,
                                  String oldVersion,
                                  String newVersion,
                                  MapLoaderResultCode resultCode);

    /**
     * On complete is called when the operation has succeeded or failed e.g. after calling MapLoader.performMapDataUpdate.
     *
     * @param rootPackage the root of the selected map packages that have been updated.
     * @param resultCode result code of the operation, possible values:
     * * OPERATION_SUCCESSFUL: after the operation was successfully completed
     * * MapLoaderResultCode.NO_CONNECTIVITY: returned on connection failures
     * * MapLoaderResultCode.INVALID_PARAMETERS: result depends on the input parameters and maps contents (e.g. invalid city)
     * * MapLoaderResultCode.OPERATION_CANCELLED: result of maps update being externally cancelled
     * * MapLoaderResultCode.DISK_CACHE_LOCKED: returned when maps contents are currently locked for modifications by another process
     */
    void onPerformMapDataUpdateComplete(MapPackage rootPackage,
                                        MapLoaderResultCode resultCode);

    /**
     * On progress fires at the progression of the disk write and transfer over the network. Values
     * are normalized to 0 - 100.
     *
     * @param percentage How many (%) download and disc write progressed
     */
    void onProgress(int percentage);

    /**
     * On installation size fires when the installation size it is known.
     *
     * @param downloadSize the size of the download
     * @param installSize the size of the contents when installed
     */
    void onInstallationSize(long downloadSize, long installSize);
}
