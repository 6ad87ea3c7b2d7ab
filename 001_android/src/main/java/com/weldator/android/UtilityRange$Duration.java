package com.weldator.android;

import androidx.annotation.NonNull;

/**
 * Holds a length or position along a timeline as a double; the field is mutable.
 */
class UtilityRange$Duration implements ISerializable {
    double duration;
    UtilityRange$Duration(double duration) {
        this.duration = duration;
    }

    @Override
    public @NonNull String toString() {
        return "{\"duration\":" + duration + "}";
    }

    /**
     * Java's % keeps the dividend's sign: 25 % 24 gives 1, but -1 % 24 gives -1.
     */
    UtilityRange$Duration asOffset(UtilityRange$Duration period) {
        return new UtilityRange$Duration(duration % period.duration);
    }
}
