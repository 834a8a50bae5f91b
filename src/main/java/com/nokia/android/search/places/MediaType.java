/*
 * Lists the media kinds a Media item reports, including UNKNOWN.
 */
package com.nokia.android.search.places;

public enum MediaType {
    UNKNOWN, EDITORIAL, IMAGE, REVIEW;
}
