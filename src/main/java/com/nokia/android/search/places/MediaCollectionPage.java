/*
 * A page of media items, with counts, a type and a request for the next page.
 */
package com.nokia.android.search.places;

import java.util.List;

public interface MediaCollectionPage {
    public int getAvailable();
    public List<Media> getItems();
    public MediaCollectionPageRequest getNextPageRequest();
    public int getOffsetCount();
    public MediaType getType();
}
