/*
 * An extra attribute of a place, given as id, label and text.
 */
package com.nokia.android.search.places;

public interface ExtendedAttribute {
    public String getId();
    public String getLabel();
    public String getText();
}
