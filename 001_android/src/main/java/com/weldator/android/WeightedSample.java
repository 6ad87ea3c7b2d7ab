/*
 * Holds one sample at position xValue, which WeightedSampleBuffer treats as a timestamp, with a
 * double value for each constant of an enum type. Every value starts at 0.0 and is set one key at
 * a time. The no-argument getValue returns xValue, which lets ValueExtractor find samples by
 * position.
 */
package com.weldator.android;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

class WeightedSample<T extends Enum> implements ValueExtractor.ValuedElement {

    private final double xValue;
    private final Map<T, Double> values;
    private final Class<T> enumType;

    /**
     * enumType fixes the key set. Every constant is seeded into the map, so getValue(key) gives
     * 0.0 rather than null for a key that was never set.
     */
    WeightedSample(Class<T> enumType, double value) {
        this.enumType = enumType;
        this.xValue = value;
        values = new HashMap<>();
        initValues();
    }

    private void initValues() {
        for (T key : enumType.getEnumConstants()) {
            values.put(key, 0.0);
        }
    }

    private Map<T, Double> copyValues() {
        return new HashMap<>(values);
    }

    void setValue(T key, double value) {
        values.put(key, value);
    }

    double getXValue() {
        return xValue;
    }

    /**
     * Copies the whole map before reading one key, and returns null for a key that is not in the
     * map.
     */
    Double getValue(T key) {
        return copyValues().get(key);
    }

    @Override
    public double getValue() {
        return getXValue();
    }

    @Override
    @NonNull
    public String toString() {
        // Builds text such as {"x" : 1.5,"values" : [{ "key" : "A", "value" : 0.0}]}. deleteCharAt
        // removes the comma after the last entry. Key order follows HashMap iteration.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"x\" : ").append(this.getXValue()).append(",");
        builder.append("\"values\" : [");
        for (T keys : values.keySet()) {

            builder.append("{ \"key\" : \"").append(keys.name()).append("\", ");
            builder.append("\"value\" : ").append(this.getValue(keys)).append("},");
        }
        builder.deleteCharAt(builder.length() - 1);
        builder.append("]}");
        return builder.toString();
    }

}
