package com.here.android.restricted.odml;

/**
 * Defines the result codes for loading maps data.
 */
public enum MapLoaderResultCode {

    /**
     * After the operation was successfully completed.
     */
    OPERATION_SUCCESSFUL,

    /**
     * Returned when the effective parameters or input files are wrong.
     */
    INVALID_PARAMETERS,

    /**
     * Returned on connection failures.
     */
    NO_CONNECTIVITY,

    /**
     * When the maps data is already at the newest version.
     */
    NO_UPDATE_TO_PERFORM,

    /**
     * When there is no room for the maps data on the given disc cache.
     */
    NOT_ENOUGH_DISK_SPACE,

    /**
     * When the loading was cancelled.
     */
    OPERATION_CANCELLED,

    /**
     * If the server is not responding.
     */
    SERVER_NOT_RESPONDING,

    /**
     * Returned when maps contents are currently locked for modifications by another process.
     */
    DISK_CACHE_LOCKED,

    /**
     * Returned when there is unexpected error.
     */
    UNEXPECTED_ERROR
}
