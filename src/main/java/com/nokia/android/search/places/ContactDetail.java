/*
 * Describes one contact entry as label, type and value strings.
 */
package com.nokia.android.search.places;

public interface ContactDetail {
    public String getLabel();
    public String getType();
    public String getValue();
}
