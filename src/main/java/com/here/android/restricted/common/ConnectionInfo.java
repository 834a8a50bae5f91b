package com.here.android.restricted.common;

/**
 * Used for retrieving information about connection
 */
public interface ConnectionInfo {

    /**
     * Get the total amount bytes downloaded by the SDK
     *
     * @return total number of bytes downloaded
     */
    long getBytesDownloaded();
}
