/*
 * A discovery result that leads to another page of results and carries the DiscoveryRequest for
 * that page.
 */
package com.nokia.android.search.places;

public interface DiscoveryLink extends DiscoveryResult<DiscoveryResultPage> {
    public DiscoveryRequest getRequest();
}
