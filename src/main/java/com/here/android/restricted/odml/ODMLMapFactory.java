package com.here.android.restricted.odml;

/**
 * ODML map factory can be used to create a <b>MapEngine</b> instance
 * and a <b>MapLoader</b> instance for ODML packages.
 */
abstract public class ODMLMapFactory {


    /**
     * Gets the MapLoader instance.
     *
     * @return MapLoader
     */
    public static MapLoader getMapLoader() {
        return getInstance().getMapLoader();
    }

    /**
     * Gets the MapEngine instance that can be used to do fine-grained map
     * instantiation control.
     *
     * @return MapEngine
     */
    public static MapEngine getMapEngine() {
        return getInstance().getMapEngine();
    }

    /**
     * Private constructor to prevent initialization.
     */
    private ODMLMapFactory() {}

    /**
     * The lock object for the instance.
     */
    private static final Object lock = new Object();

    /**
     * The reference of the instance.
     */
    private static com.nokia.maps.ODMLMapFactory instance = null;

    /**
     * Gets the singleton instance of the ODMLMapFactory class.
     *
     * @return an ODMLMapFactory instance
     */
    private static com.nokia.maps.ODMLMapFactory getInstance() {
        // The check and the creation share one lock, so concurrent first calls create a single
        // delegate.
        synchronized (lock) {
            if (instance == null) {
                // The delegate is created lazily on the first call to getMapLoader or
                // getMapEngine. It is never replaced afterwards.
                instance = new com.nokia.maps.ODMLMapFactory();
            }
            return instance;
        }
    }

}
