/*
 * Media carrying a text description and its ISO language code.
 */
package com.nokia.android.search.places;

public interface Editorial extends Media {
    public String getDescription();
    public String getIsoLanguageCode();
}
