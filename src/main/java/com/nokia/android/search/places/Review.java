/*
 * Media for a review, with a date string, title, description, language code, numeric rating and
 * user link.
 */
package com.nokia.android.search.places;

public interface Review extends Media {
    public String getDate();
    public String getDescription();
    public String getIsoLanguageCode();
    public double getRating();
    public String getTitle();
    public Link getUser();
}
