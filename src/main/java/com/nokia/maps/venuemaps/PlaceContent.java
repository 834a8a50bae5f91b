/*
 * Holds the place data of a venue or a space as a Content: a name, a category, per-language
 * address parts, contact strings and the items that give access to the place.
 * VenueJsonParser.parsePlace fills it by writing into the LocalizedText objects returned by the
 * get...Text methods and through the setters, and calls addAccessor last. Readers then get a
 * freshly built Address, a phone string composed from three parts, and the name, all taken from
 * those same fields.
 */
package com.nokia.maps.venuemaps;

import com.here.android.mapping.MapFactory;
import com.here.android.restricted.venuemaps.Content;
import com.here.android.search.Address;
import com.here.android.search.places.Category;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

final class PlaceContent implements Content {
    private String placeId;
    private VenueCategory category;
    private LocalizedText name = new LocalizedText();
    private List<Tag> tags = new Vector<Tag>();
    private LocalizedText country = new LocalizedText();
    private LocalizedText countryCode = new LocalizedText();
    private LocalizedText state = new LocalizedText();
    private LocalizedText county = new LocalizedText();
    private LocalizedText city = new LocalizedText();
    private LocalizedText district = new LocalizedText();
    private LocalizedText houseNumber = new LocalizedText();
    private LocalizedText postalCode = new LocalizedText();
    private LocalizedText street = new LocalizedText();
    private String countryDialCode;
    private String website;
    private String areaCode;
    private String phoneNumber;
    private String email;
    /**
     * Items that give access to this place; addAccessor keeps it free of repeats by identity and
     * by id.
     */
    private final List<Identifiable> accessors = new Vector<Identifiable>(1);
    /**
     * Keys of the place JSON that the parser did not consume, each stored with its string value.
     */
    public Map<String, String> properties = new HashMap<String, String>();

    @Override
    public final String getPlaceId() {
        return null;
    }

    @Override
    public final Category getCategory() {
        return category;
    }

    public final LocalizedText getNameText() {
        return name;
    }

    public final void setPlaceId(String id) {
        this.placeId = id;
    }

    public final void setCategory(String id, String type) {
        this.category = VenueCategory.intern(id, type);
    }

    /**
     * Adds acc unless that same object is already present. A non-null id that matches an entry
     * replaces that entry in place. A null id first removes every IdentifiedItem whose id is also
     * null, then appends acc, and other null-id entries stay. Example: with [X(id "a"),
     * Y(IdentifiedItem, null id)], adding Z(null id) gives [X, Z].
     */
    public final void addAccessor(Identifiable acc) {
        String accId = acc.getId();
        for (int i = 0; i < accessors.size(); i++) {
            Identifiable ca = accessors.get(i);
            if (acc == ca)
                return;
            String caId = ca.getId();
            if (accId == null) {
                if (caId == null && ca instanceof IdentifiedItem) {
                    accessors.remove(i);
                    // Step back so that the element shifted into slot i by the removal is examined
                    // too.
                    i--;
                    continue;
                }
            } else if (accId.equals(caId)) {
                accessors.set(i, acc);
                return;
            }
        }
        accessors.add(acc);
    }

    @Override
    public final Address getAddress() {
        // Each part is set only when LocalizedText.isNullOrEmpty reports it as filled, so absent
        // parts stay unset on the new Address.
        Address loc = MapFactory.createAddress();

        if (!LocalizedText.isNullOrEmpty(country))
            loc.setCountryName(country.toString());
        if (!LocalizedText.isNullOrEmpty(countryCode))
            loc.setCountryCode(countryCode.toString());
        if (!LocalizedText.isNullOrEmpty(state))
            loc.setState(state.toString());
        if (!LocalizedText.isNullOrEmpty(county))
            loc.setCounty(county.toString());
        if (!LocalizedText.isNullOrEmpty(city))
            loc.setCity(city.toString());
        if (!LocalizedText.isNullOrEmpty(district))
            loc.setDistrict(district.toString());
        if (!LocalizedText.isNullOrEmpty(houseNumber))
            loc.setHouseNumber(houseNumber.toString());
        if (!LocalizedText.isNullOrEmpty(postalCode))
            loc.setPostalCode(postalCode.toString());
        if (!LocalizedText.isNullOrEmpty(street))
            loc.setStreet(street.toString());

        return loc;
    }

    public final LocalizedText getCountryCodeText() {
        return countryCode;
    }

    public final LocalizedText getCountryText() {
        return country;
    }

    public final LocalizedText getStateText() {
        return state;
    }

    public final LocalizedText getCountyText() {
        return county;
    }

    public final LocalizedText getDistrictText() {
        return district;
    }

    public final LocalizedText getCityText() {
        return city;
    }

    public final LocalizedText getPostalCodeText() {
        return postalCode;
    }

    public final LocalizedText getStreetText() {
        return this.street;
    }

    public final LocalizedText getHouseNumberText() {
        return houseNumber;
    }

    /**
     * Clears the dial code and the area code, so a later getPhone returns the number exactly as it
     * was given.
     */
    public final void setPhoneNumber(String pn) {
        countryDialCode = null;
        areaCode = null;
        phoneNumber = pn;
    }

    public final void setWebsite(String site) {
        website = site;
    }

    public final void setEmail(String mail) {
        email = mail;
    }

    @Override
    public final String getWebsite() {
        // Returns an empty string instead of null when no website was set.
        return website != null ? website : new String("");
    }

    @Override
    public final List<String> getOpeningTimes() {
        return null;
    }

    @Override
    public final String getPhone() {
        // Joins "+dialCode", " (area) " and the number, each piece only when present. For example,
        // dial "44", area "20" and number "7946" give "+44 (20) 7946". After setPhoneNumber only
        // the number remains.
        String phone = "";
        if (countryDialCode != null && !countryDialCode.isEmpty()) {
            phone = "+" + countryDialCode;
        }
        phone += (areaCode != null && !areaCode.isEmpty()) ?
                " (" + areaCode + ") " : "";
        phone += (phoneNumber == null ? "" : phoneNumber);
        return phone;
    }

    @Override
    public final String getName() {
        return name.toString();
    }
}
