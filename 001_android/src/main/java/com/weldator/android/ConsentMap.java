/*
 * Holds one boolean per WeldaTor.ConsentItem and converts it to and from a flat JSON object whose
 * keys are the lower-cased item names. parse creates an entry for every enum constant, so a map
 * built by it always covers all items. toJson writes back whatever entries the map holds.
 */
package com.weldator.android;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class ConsentMap implements WeldaTor.IConsentsMap {

    private final HashMap<WeldaTor.ConsentItem, Boolean> consents = new HashMap<>();

    private ConsentMap() {
    }

    /**
     * Any parse failure, including a root that is not a JSON object, falls back to an empty
     * object. In that case every item becomes false instead of the call throwing.
     */
    static ConsentMap parse(String consentMapSerialized) {
        JsonObject obj;
        try {
            JsonParser parser = new JsonParser();
            obj = parser.parse(consentMapSerialized).getAsJsonObject();

        } catch (Exception e) {
            obj = new JsonObject();
        }

        ConsentMap consentMap = new ConsentMap();

        for (WeldaTor.ConsentItem consentItem : WeldaTor.ConsentItem.values()) {
            // Locale.ENGLISH keeps the lower-casing the same on every device locale, so keys match
            // between parse and toJson.
            String key = consentItem.name().toLowerCase(Locale.ENGLISH);
            // An item whose key is absent from the JSON is stored as false, not left out.
            boolean b = obj.has(key) ? obj.get(key).getAsBoolean() : false;
            consentMap.put(consentItem, b);
        }

        return consentMap;
    }

    @Override
    public Boolean containsValue(boolean value) {
        return consents.containsValue(value);
    }

    @Override
    public Boolean get(WeldaTor.ConsentItem key) {
        Boolean tmpValue = consents.get(key);
        // An item that was never put reads as false instead of null.
        return tmpValue != null ? tmpValue : false;
    }

    String toJson() {
        JsonObject obj = new JsonObject();
        for (Map.Entry<WeldaTor.ConsentItem, Boolean> item : consents.entrySet()) {
            obj.addProperty(item.getKey().name().toLowerCase(Locale.ENGLISH), item.getValue());
        }
        return obj.toString();
    }

    void put(WeldaTor.ConsentItem key, boolean value) {
        consents.put(key, value);
    }

    Set<Map.Entry<WeldaTor.ConsentItem, Boolean>> getEntries() {
        return consents.entrySet();
    }

    Boolean isEmpty() {
        return consents.isEmpty();
    }

    /**
     * Only rewrites keys already present, so on an empty map it does nothing.
     */
    void setAll(boolean value) {
        for (WeldaTor.ConsentItem item : consents.keySet()) {
            consents.put(item, value);
        }
    }

}
