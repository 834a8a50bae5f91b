package com.here.android.restricted.odml;

import java.util.List;

/**
 * An interface for engine methods that are needed to provide other ODML classes with low-level
 * engine interaction.
 *
 */
public interface MapEngine extends com.here.android.mapping.MapEngine {

    /**
     *  Initiates the installation of the engine and map data using Phoenix files.
     *
     * @return the full paths of the phoenix files located in custom maps
     */
    List<String> beginMapInstallation();

    /**
     *  Ends the customer initiated map installation.
     *
     */
    void endMapInstallation();
}
