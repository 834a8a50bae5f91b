/*
 * Declares an id-only contract; PlaceContent compares its accessors through it when removing
 * duplicates.
 */
package com.nokia.maps.venuemaps;

interface Identifiable {
    String getId();
}
