/*
 * An average rating value together with a count.
 */
package com.nokia.android.search.places;

public interface Ratings {
    public double getAverage();
    public int getCount();
}
