/*
 * Represents a place category named by an id and a type. It is interned in a static map, so each
 * id/type pair maps to one shared instance. PlaceContent.setCategory gets its category through
 * intern. The icon, subcategory and parent getters return fixed values.
 */
package com.nokia.maps.venuemaps;

import com.here.android.search.places.Category;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class VenueCategory implements Category {
    private static Map<String, VenueCategory> instances = new HashMap<String, VenueCategory>();

    private String id;
    private String type;
    private LocalizedText name = new LocalizedText();
    private Integer sortOrder = null;
    public VenueCategory parent = null;

    /**
     * The key is "id|type", so ("12", "shop") is stored under "12|shop". A null id or type becomes
     * the text "null" in the key.
     */
    public static VenueCategory intern(String id, String type) {
        String idType = id + '|' + type;
        VenueCategory cat = instances.get(idType);
        if (cat == null) {
            cat = new VenueCategory(id, type);
            instances.put(idType, cat);
        }
        return cat;
    }

    private VenueCategory(String id, String type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public final boolean equals(Object other) {
        boolean equal = false;
        if (other != null) {
            if (other == this) {
                equal = true;
            } else if (other instanceof VenueCategory) {
                VenueCategory cat = (VenueCategory) other;
                // A null id, type or name on this side matches any value on the other side.
                equal =
                        (id == cat.id || id == null || id.equals(cat.id))
                                && (type == cat.type || type == null || type.equals(cat.type))
                                && (name == cat.name || name == null || name.equals(cat.name));
            }
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        // Built from toString, so the hash covers the type, the id and the "ENG" name text.
        return toString().hashCode();
    }

    @Override
    public final String toString() {
        // With type "shop", id "12" and "ENG" text Cafe, this gives (shop)12"Cafe".
        return "(" + type + ")" + id + "\"" + name.getText("ENG") + "\"";
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final String getName() {
        return name.toString();
    }

    @Override
    public final String getIconUrl() {
        return "";
    }

    @Override
    public final List<Category> getSubCategories() {
        return null;
    }

    @Override
    public final Category getParent() {
        return null;
    }
}
