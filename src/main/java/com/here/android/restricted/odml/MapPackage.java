package com.here.android.restricted.odml;

import java.util.List;

/**
 * Defines a maps data interface to provide a way of getting information on the data package
 */
public interface MapPackage {

    /**
     * Gets the unique id of the data package.
     *
     * @return id of the data package
     */
    int getId();

    /**
     * Gets the parent of the data package.
     *
     * @return parent of the data package.
     */
    MapPackage getParent();

    /**
     * Checks whether the data is already installed or is new.
     *
     * @return true if the data package is installed, false otherwise.
     */
    boolean isInstalled();

    /**
     * Gets the size of the data package.
     *
     * @return the size of the data package
     */
    long getSize();

    /**
     * Gets the title of the data package.
     *
     * @return the title of the data package
     */
    String getTitle();

    /**
     * Gets the list of child data packages.
     *
     * @return list of child data packages
     */
    List<MapPackage> getChildren();
}
