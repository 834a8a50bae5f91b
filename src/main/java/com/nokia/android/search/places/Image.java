/*
 * Media for an image, with an id, a URL and a Link to its user.
 */
package com.nokia.android.search.places;

public interface Image extends Media {
    public String getId();
    public String getUrl();
    public Link getUser();
}
