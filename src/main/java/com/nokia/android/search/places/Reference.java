/*
 * A reference given as label, type and value strings.
 */
package com.nokia.android.search.places;

public interface Reference {
    public String getLabel();
    public String getType();
    public String getValue();
}
