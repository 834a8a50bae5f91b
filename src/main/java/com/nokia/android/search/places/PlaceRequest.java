/*
 * Marks a request whose result is one Place.
 */
package com.nokia.android.search.places;

import com.nokia.android.search.Request;

public interface PlaceRequest extends Request<Place> {
}
