/*
 * Minimal Identifiable that holds only an id; PlaceContent.addAccessor treats instances with a
 * null id as replaceable.
 */
package com.nokia.maps.venuemaps;

final class IdentifiedItem implements Identifiable {
    private String id;

    @Override
    public final String getId() {
        return id;
    }
}
