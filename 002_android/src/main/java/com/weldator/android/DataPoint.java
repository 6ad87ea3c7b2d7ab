/*
 * Holds one x value plus one double per constant of an enum, all starting at 0.0, and exposes x as
 * the value used by ValuedElementsExtractor. putValue overwrites a slot, getValueFor reads one,
 * and toString renders a JSON-like string.
 */
package com.weldator.android;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

class DataPoint<T extends Enum> implements ValuedElementsExtractor.ValuedElement {
    private final Class<T> keyType;
    private final double xValue;
    private final Map<T, Double> values;

    DataPoint(Class<T> keyType, double xValue) {
        this.keyType = keyType;
        this.xValue = xValue;
        this.values = new HashMap<>();
        fillDefaults();
    }

    /**
     * Pre-filling every constant means getValueFor returns 0.0, not null, for a key that was never
     * set.
     */
    private void fillDefaults() {
        for (T item : keyType.getEnumConstants()) {
            values.put(item, 0.0);
        }
    }

    private Map<T, Double> copyValues() {
        return new HashMap<>(values);
    }

    void putValue(T key, double value) {
        values.put(key, value);
    }

    double getX() {
        return xValue;
    }

    /**
     * Copies the whole map before a single lookup, so the cost grows with the size of the enum.
     */
    Double getValueFor(T key) {
        return copyValues().get(key);
    }

    @Override
    public double getValue() {
        return getX();
    }

    @Override
    @NonNull
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{")
                .append("\"x\" : ").append(getX()).append(",")
               .append("\"values\" : [");
        for (T key : values.keySet()) {
            builder.append("{ \"key\" : \"").append(key.name()).append("\", ");
            builder.append("\"value\" : ").append(getValueFor(key)).append("},");
        }
        // Removes the trailing comma after the last entry, giving for example {"x" : 2.0,"values"
        // : [{ "key" : "A", "value" : 1.0}]}. Entries appear in HashMap iteration order.
        builder.deleteCharAt(builder.length() - 1);
        builder.append("]}");

        return builder.toString();
    }
}
