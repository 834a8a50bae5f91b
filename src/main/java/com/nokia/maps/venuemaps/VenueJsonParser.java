/*
 * Turns a venue JSON object into a Venue with its accessors, content, levels, outer areas, spaces
 * and connectors. parseVenue handles the top-level keys in a fixed order and removes each key once
 * it is handled. The helpers do the same at each nesting level, so only leftover keys reach
 * toStringMap as properties, and the input JSON is changed along the way. Accessors are set on the
 * venue before levels are parsed, because parseAccessorRefs looks them up through the venue.
 * Connectors are resolved last through owner.getNodes().
 */
package com.nokia.maps.venuemaps;

import com.here.android.common.GeoCoordinate;
import com.here.android.mapping.MapFactory;
import com.nokia.maps.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VenueJsonParser {
    private static String TAG = VenueJsonParser.class.getSimpleName();

    public static Venue parseVenue(JSONObject json) throws JSONException {
        Venue venu = new Venue();

        // The full text is stored before any key is removed, so the Venue keeps the JSON as it
        // arrived.
        venu.setJson(json.toString());

        venu.setId(json.optString("gml:id", null));
        json.remove("gml:id");

        // The venue itself becomes the first accessor of its own content. When there is no
        // "content" object, parsePlace returns null.
        venu.setContent(parsePlace(json.optJSONObject("content"), venu));
        json.remove("content");

        {
            JSONArray accs = json.optJSONArray("accessors");
            Map<String, Accessor> convertedAccs = new HashMap<String, Accessor>();
            if (accs != null) {
                for (int i = 0; i < accs.length(); i++) {
                    JSONObject acc = accs.getJSONObject(i);
                    // An accessor without "gml:id" makes getString throw. Accessors with a
                    // repeated id overwrite earlier ones in the map.
                    String id = acc.getString("gml:id");

                    List<GeoCoordinate> coordinates = parseCoordinates(acc.getJSONArray("polygon"));
                    // Stays null when the key is absent, so the Accessor then gets no names at
                    // all.
                    LocalizedText names = acc.has("names") ? new LocalizedText() : null;

                    if (names != null) {
                        parseNames(acc.optJSONObject("names"), names);

                        // "names" may be a plain string instead of an object keyed by language
                        if (names.isEmpty()) {
                            names.put("ENG", acc.getString("names"));
                        }
                    }

                    convertedAccs.put(id, new Accessor(id, coordinates, names));
                }
            }
            venu.setAccessors(convertedAccs);
            json.remove("accessors");
        }

        // "levels" and "groundLevel" are required; getJSONArray and getInt throw JSONException
        // when either is missing.
        venu.setLevels(parseLevels(json.getJSONArray("levels"), venu));
        json.remove("levels");

        venu.setConnectors(parseConnectors(json.optJSONArray("connectors"), venu));
        json.remove("connectors");

        venu.setGroundLevel(json.getInt("groundLevel"));
        json.remove("groundLevel");

        venu.setOwnerId(json.optString("ownerID", null));
        json.remove("ownerID");

        // Only keys not removed above are left at this point, so these properties hold the
        // unrecognised top-level data.
        venu.properties = toStringMap(json);

        return venu;
    }

    /**
     * Returns null for a null object. Otherwise it builds a PlaceContent from the known keys and
     * removes each one. It logs a warning for several keys it leaves unconverted, which therefore
     * end up in properties. Finally it registers accessor on the result.
     */
    private static PlaceContent parsePlace(JSONObject json, Identifiable accessor)
            throws JSONException {
        PlaceContent result;

        if (json == null) {
            result = null;
        } else {
            result = new PlaceContent();
            result.setPlaceId(json.optString("placeId", ""));
            json.remove("placeId");

            JSONObject names = json.optJSONObject("names");
            if (names != null) {
                // A "defaultName" object yields a single name in its stated language. Without it,
                // each key of "names" is read as a language mapped to a name.
                JSONObject defaultName = names.optJSONObject("defaultName");
                if (defaultName != null) {
                    final String lang = defaultName.optString("language", "");
                    // Both the language and the name must be non-empty, or no name is stored.
                    if (lang != null && !lang.isEmpty()) {
                        String name = defaultName.optString("name");
                        if (name != null && !name.isEmpty()) {
                            result.getNameText().put(lang, name);
                        }
                    }
                } else {
                    parseNames(json.getJSONObject("names"), result.getNameText());
                }
                json.remove("names");
            }

            if (json.has("category")) {
                JSONObject cat = json.getJSONObject("category");
                // A missing id or "nt" becomes an empty string, so a category with neither is
                // interned under the key "|".
                result.setCategory(cat.optString("id", ""), cat.optString("nt", ""));
                cat.remove("id");
                cat.remove("nt");
                json.remove("category");
            }

            if (json.has("addresses")) {
                JSONObject addresses = json.getJSONObject("addresses");
                // Addresses are keyed by language. Each part found is stored under that language,
                // and "streetName" fills the street text.
                Iterator<String> iter = addresses.keys();
                while (iter.hasNext()) {
                    String lang = iter.next();
                    JSONObject localized = addresses.getJSONObject(lang);
                    if (localized.has("country")) {
                        result.getCountryText().put(lang, localized.getString("country"));
                    }
                    if (localized.has("countryCode")) {
                        result.getCountryCodeText().put(lang, localized.getString("countryCode"));
                    }
                    if (localized.has("state")) {
                        result.getStateText().put(lang, localized.getString("state"));
                    }
                    if (localized.has("county")) {
                        result.getCountyText().put(lang, localized.getString("county"));
                    }
                    if (localized.has("city")) {
                        result.getCityText().put(lang, localized.getString("city"));
                    }
                    if (localized.has("district")) {
                        result.getDistrictText().put(lang, localized.getString("district"));
                    }
                    if (localized.has("houseNumber")) {
                        result.getHouseNumberText().put(lang, localized.getString("houseNumber"));
                    }
                    if (localized.has("postalCode")) {
                        result.getPostalCodeText().put(lang, localized.getString("postalCode"));
                    }
                    if (localized.has("streetName")) {
                        result.getStreetText().put(lang, localized.getString("streetName"));
                    }
                }

                json.remove("addresses");
            }

            if (json.has("accessorRefs")) {
                Log.w(TAG, "accessorRefs needs parsing");
            }

            if (json.has("mediaRef")) {
                Log.w(TAG, "mediaRef needs parsing");
            }

            if (json.has("spaces")) {
                Log.w(TAG, "spaces needs parsing");
            }

            // Website, phone number and email default to "" when absent, so getWebsite and
            // getPhone see empty strings rather than null.
            result.setWebsite(json.optString("website", ""));
            json.remove("website");

            result.setPhoneNumber(json.optString("phoneNumber", ""));
            json.remove("phoneNumber");
            result.setEmail(json.optString("email", ""));
            json.remove("email");

            if (json.has("searchTags")) {
                Log.w(TAG, "searchTags needs parsing");
            }

            if (json.has("openingTimes")) {
                Log.w(TAG, "openingTimes needs parsing");
            }

            if (json.has("type")) {
                Log.w(TAG, "type needs parsing");
            }

            if (json.has("polygon")) {
                Log.w(TAG, "polygon needs parsing");
            }

            // Must follow every removal above, so that only the unconsumed keys, including the
            // warned ones, are kept.
            result.properties = toStringMap(json);

            // Added last. For a space's content this is the space, and for the venue's content it
            // is the venue.
            result.addAccessor(accessor);
        }
        return result;
    }

    /**
     * Copies every key still in json with getString, so callers run it after removing the keys
     * they handled.
     */
    private static Map<String, String> toStringMap(JSONObject json) throws JSONException {
        Map<String, String> result = new HashMap<String, String>(json.length());

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            result.put(key, json.getString(key));
        }

        return result;
    }

    /**
     * For each level, "tiles" and "backgroundImage" are optional and "outerAreas" is required.
     * Leftover keys become the level's properties.
     */
    private static List<VenueLevel> parseLevels(JSONArray levels, Venue owner) throws JSONException {
        List<VenueLevel> result = new ArrayList<VenueLevel>();
        for (int i = 0; i < levels.length(); i++) {
            JSONObject levelObj = levels.getJSONObject(i);
            VenueLevel newLevel = new VenueLevel();
            // Set before parseOuterAreas, which resolves accessor refs through level.getVenue().
            newLevel.setVenue(owner);

            if (levelObj.has("tiles")) {
                newLevel.setTiles(parseTiles(levelObj.getJSONArray("tiles")));
                levelObj.remove("tiles");
            }

            if (levelObj.has("backgroundImage")) {
                JSONObject img = levelObj.getJSONObject("backgroundImage");

                ImageOverlay overlay = new ImageOverlay();

                overlay.id = img.optString("id", null);
                overlay.level = newLevel;
                // The scale, zoom, alpha, rotation, imageSrc and center values are required and
                // throw when absent; only the id is optional.
                overlay.xScale = (float) img.getDouble("xScale");
                overlay.yScale = (float) img.getDouble("yScale");
                overlay.zoomLevel = (float) img.getDouble("zoomLevel");
                overlay.alpha = (float) img.getDouble("alpha");
                overlay.rotation = (float) img.getDouble("rotation");
                overlay.imageSrc = img.getString("imageSrc");
                overlay.center = parseLatLng(img.getJSONObject("center"));

                newLevel.setBackgroundImage(overlay);

                levelObj.remove("backgroundImage");
            }

            parseOuterAreas(levelObj.getJSONArray("outerAreas"), newLevel);
            levelObj.remove("outerAreas");

            newLevel.properties = toStringMap(levelObj);

            result.add(newLevel);
        }
        return result;
    }

    /**
     * Each entry is an array whose first two ints form one pair, and further items are ignored.
     * Equal pairs collapse in the set, so [[3,5],[3,5,9]] gives {[3,5]}.
     */
    private static Set<List<Integer>> parseTiles(JSONArray tilesLimits) throws JSONException {
        Set<List<Integer>> result = new HashSet<List<Integer>>();

        for (int i = 0; i < tilesLimits.length(); i++) {
            List<Integer> tilesLimit = new ArrayList<Integer>();
            JSONArray limits = tilesLimits.getJSONArray(i);
            tilesLimit.add(limits.getInt(0));
            tilesLimit.add(limits.getInt(1));
            result.add(tilesLimit);
        }

        return result;
    }

    /**
     * Copies each key of object, taken as a language, into text. A null object leaves text
     * unchanged.
     */
    private static void parseNames(JSONObject object, LocalizedText text) throws JSONException {
        if (object != null) {
            Iterator<String> iter = object.keys();
            while (iter.hasNext()) {
                String lang = iter.next();
                text.put(lang, object.getString(lang));
            }
        }
    }

    /**
     * "polygon" is required for each area and for each of its spaces. Names, accessor refs, media
     * refs and spaces are optional. Each area is added to level after its spaces are built.
     */
    private static void parseOuterAreas(JSONArray areas, VenueLevel level) throws JSONException {
        for (int i = 0; i < areas.length(); i++) {
            JSONObject area = areas.getJSONObject(i);
            VenueOuterArea a = new VenueOuterArea();
            a.setId(area.optString("gml:id", null));
            area.remove("gml:id");
            a.setCoordinates(parseCoordinates(area.getJSONArray("polygon")));
            area.remove("polygon");

            parseNames(area.optJSONObject("names"), a.getNameText());
            area.remove("names");

            // Every referenced accessor must already be on the venue, or parseAccessorRefs throws.
            a.setAccessorRefs(parseAccessorRefs(area.optJSONArray("accessorRefs"), level.getVenue()));
            area.remove("accessorRefs");

            a.setMediaRefs(parseMediaRefs(area.optJSONArray("mediaRefs")));
            area.remove("mediaRefs");

            if (area.has("spaces")) {
                JSONArray spaces = area.getJSONArray("spaces");
                List<VenueSpace> convertedSpaces = new ArrayList<VenueSpace>();

                for (int ii = 0; ii < spaces.length(); ii++) {
                    JSONObject space = spaces.getJSONObject(ii);
                    VenueSpace s = new VenueSpace(level);

                    s.setId(space.optString("gml:id", null));
                    space.remove("gml:id");
                    parseNames(space.optJSONObject("names"), s.getNameText());
                    space.remove("names");

                    s.setCoordinates(parseCoordinates(space.getJSONArray("polygon")));
                    space.remove("polygon");

                    s.setAccessorRefs(parseAccessorRefs(space.optJSONArray("accessorRefs"),
                            level.getVenue()));
                    space.remove("accessorRefs");

                    s.setMediaRefs(parseMediaRefs(space.optJSONArray("mediaRefs")));
                    space.remove("mediaRefs");

                    // optBoolean yields false when "isClosed" is absent.
                    s.setClosed(space.optBoolean("isClosed"));
                    space.remove("isClosed");

                    JSONObject content = space.optJSONObject("content");
                    // The space itself is registered as the accessor of its own content.
                    s.setContent(parsePlace(content, s));
                    space.remove("content");

                    s.properties = toStringMap(space);

                    convertedSpaces.add(s);
                }

                a.setSpaces(convertedSpaces);
                area.remove("spaces");
            }

            a.properties = toStringMap(area);

            // addOuterArea ignores an area that is already present and sets the area's level
            // reference.
            level.addOuterArea(a);
        }
    }

    /**
     * The first two numbers of each point are passed in order to createGeoCoordinate, the same
     * order parseLatLng uses for "lat" and "lon".
     */
    private static List<GeoCoordinate> parseCoordinates(JSONArray polygon) throws JSONException {
        List<GeoCoordinate> result = new ArrayList<GeoCoordinate>();
        for (int i = 0; i < polygon.length(); ++i) {
            JSONArray geo = polygon.getJSONArray(i);
            GeoCoordinate coordinate = MapFactory.createGeoCoordinate(geo.getDouble(0),
                    geo.getDouble(1));
            result.add(coordinate);
        }
        return result;
    }

    /**
     * Maps each entry's zoomLevel to its url; when a zoom level repeats, the last url wins.
     */
    private static HashMap<Integer, String> parseZoomUrls(JSONArray iconArray) throws JSONException {
        HashMap<Integer, String> result = new HashMap<Integer, String>();

        for (int i = 0; i < iconArray.length(); ++i) {
            JSONObject json = iconArray.getJSONObject(i);
            result.put(json.getInt("zoomLevel"), json.getString("url"));
        }

        return result;
    }

    /**
     * Each ref must name an accessor already known to the venue, or a RuntimeException stops the
     * parse. A missing "direction" becomes "".
     */
    private static List<AccessorRef> parseAccessorRefs(JSONArray refs, Venue venu)
            throws JSONException {
        List<AccessorRef> result = new ArrayList<AccessorRef>();

        if (refs != null) {
            for (int i = 0; i < refs.length(); i++) {
                JSONObject ref = refs.getJSONObject(i);
                String id = ref.getString("gml:id");
                String dir = ref.optString("direction");
                Accessor acc = venu.findAccessor(id);
                if (acc == null) {
                    throw new RuntimeException("No Accessor with id '" + id + "' found in venue.");
                }
                result.add(new AccessorRef(acc, dir));
            }
        }

        return result;
    }

    /**
     * Without "iconArray", one imageSrc is stored for every zoom from minZoomLevel to maxZoomLevel
     * inclusive. With the defaults 17 and 20, that makes 4 entries.
     */
    private static List<ZoomIcon> parseMediaRefs(JSONArray mediaRefs) throws JSONException {
        List<ZoomIcon> result = new ArrayList<ZoomIcon>();

        if (mediaRefs != null) {
            for (int i = 0; i < mediaRefs.length(); ++i) {
                JSONObject ref = mediaRefs.getJSONObject(i);
                ZoomIcon icon = new ZoomIcon();
                icon.id = ref.optString("id", null);
                icon.center = parseLatLng(ref.getJSONObject("center"));
                JSONArray iconArray = ref.optJSONArray("iconArray");

                if (iconArray == null) {
                    String url = ref.getString("imageSrc");
                    int min = ref.optInt("minZoomLevel", 17);
                    int max = ref.optInt("maxZoomLevel", 20);
                    for (int j = min; j <= max; ++j) {
                        icon.putUrl(j, url);
                    }
                } else {
                    icon.setUrls(parseZoomUrls(iconArray));
                }

                // The URL at the highest zoom that has one. If min exceeded max, nothing was
                // stored, maxZoom is still Integer.MIN_VALUE and getUrl returns null.
                icon.defaultUrl = icon.getUrl(icon.maxZoom);

                result.add(icon);
            }
        }

        return result;
    }

    /**
     * "lat" and "lon" are read as text and parsed; text that is not a number makes parseDouble
     * throw NumberFormatException.
     */
    private static GeoCoordinate parseLatLng(JSONObject coords) throws JSONException {
        return MapFactory.createGeoCoordinate(
                Double.parseDouble(coords.getString("lat")),
                Double.parseDouble(coords.getString("lon")));
    }

    private static Set<VenueConnector> parseConnectors(JSONArray connectors, Venue owner)
            throws JSONException {
        final Set<VenueConnector> ret;

        // Returns null, not an empty set, when connectors are absent or the array is empty.
        if (connectors == null || connectors.length() == 0) {
            ret = null;
        } else {
            final Map<String, VenueConnector.Node> nodes = owner.getNodes();

            ret = new HashSet<VenueConnector>(connectors.length());

            for (int i = 0; i < connectors.length(); i++) {
                final JSONObject c = connectors.getJSONObject(i);
                final String connectorClass = c.getString("connectorClass");
                final String destination1 = c.getString("destination1");
                final String destination2 = c.getString("destination2");
                // An unknown destination id yields a null node, and the VenueConnector constructor
                // then throws NullPointerException.
                final VenueConnector.Node node1 = nodes.get(destination1);
                final VenueConnector.Node node2 = nodes.get(destination2);
                // Links with the same class and the same two nodes in either order count as equal,
                // so the set keeps only one of them.
                ret.add(new VenueConnector(connectorClass, node1, node2));
            }
        }

        return ret;
    }
}
