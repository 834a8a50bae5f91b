/*
 * Marks a request whose result is one DiscoveryResultPage.
 */
package com.nokia.android.search.places;

import com.nokia.android.search.Request;

public interface DiscoveryRequest extends Request<DiscoveryResultPage> {
}
