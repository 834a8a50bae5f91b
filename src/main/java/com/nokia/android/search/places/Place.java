/*
 * Full details of a place, including names, categories, contacts, extended attributes, location,
 * ratings and supplier. Editorials, images and reviews each come as a MediaCollectionPage that can
 * request more. getRelated maps keys to DiscoveryLinks.
 */
package com.nokia.android.search.places;

import com.nokia.android.search.Location;

import java.util.List;
import java.util.Map;

public interface Place {
    public Map<String, List<String>> getAlternativeNames();
    public String getAttributionText();
    public List<Category> getCategories();
    public List<ContactDetail> getContacts();
    public MediaCollectionPage getEditorials();
    public List<ExtendedAttribute> getExtendedAttributes();
    public Icon getIcon();
    public String getId();
    public MediaCollectionPage getImages();
    public Location getLocation();
    public String getName();
    public Ratings getRatings();
    public Map<String, DiscoveryLink> getRelated();
    public MediaCollectionPage getReviews();
    public Link getSupplier();
    public String getViewUri();
}
