/*
 * Marks a request whose result is a list of Location values.
 */
package com.nokia.android.search.geocoder;

import com.nokia.android.search.Location;
import com.nokia.android.search.Request;

import java.util.List;

public interface GeocodeRequest extends Request<List<Location>> {
}
