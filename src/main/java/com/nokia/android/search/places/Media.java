/*
 * Fields shared by media items: attribution text, supplier and via links, and a MediaType.
 */
package com.nokia.android.search.places;

public interface Media {
    public String getAttributionText();
    public Link getSupplier();
    public MediaType getType();
    public Link getVia();
}
