/*
 * Marks a request whose result is a single Address.
 */
package com.nokia.android.search.geocoder;

import com.nokia.android.search.Address;
import com.nokia.android.search.Request;

public interface ReverseGeocodeRequest extends Request<Address> {
}
