/*
 * Shared shape of linked items: icon, id, name and URL.
 */
package com.nokia.android.search.places;

public interface Link {
    public Icon getIcon();
    public String getId();
    public String getName();
    public String getUrl();
}
