/*
 * One page of discovery results, with the request for the following page and an offset count.
 */
package com.nokia.android.search.places;

import java.util.List;

public interface DiscoveryResultPage {
    public List<DiscoveryResult<?>> getItems();
    public DiscoveryRequest getNextPageRequest();
    public int getOffsetCount();
}
