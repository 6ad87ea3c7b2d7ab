package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class UtilityRange$ValidityPeriod implements ISerializable {
    @Nullable UtilityRange$Period start;
    @Nullable UtilityRange$Period end;
    @Nullable UtilityRange$Period inside;
    @Nullable UtilityRange$Period intersect;

    UtilityRange$ValidityPeriod(@Nullable UtilityRange$Period start, @Nullable UtilityRange$Period end, @Nullable UtilityRange$Period inside, @Nullable UtilityRange$Period intersect) {
        this.start = start;
        this.end = end;
        this.inside = inside;
        this.intersect = intersect;
    }

    @Override
    public @NonNull String toString() {
        return "{\"start\":" + (start == null ? "null" : start.toString()) + ",\"end\":" + (end == null ? "null" : end.toString()) + ",\"inside\":" + (inside == null ? "null" : inside.toString()) + ",\"intersect\":" + (intersect == null ? "null" : intersect.toString()) + "}";
    }

    /**
     * All four checks must pass, and a null period skips its check. start tests radiusFrom and end
     * tests radiusTo. intersect accepts any overlap, while inside requires full containment.
     */
    boolean checkPeriod(UtilityRange$Duration radiusFrom, UtilityRange$Duration radiusTo) {
        boolean checkStart = true;
        if (start != null) {
            checkStart = start.evaluateValue(radiusFrom.duration) != UtilityRange$EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
        }

        boolean checkEnd = true;
        if (end != null) {
            checkEnd = end.evaluateValue(radiusTo.duration) != UtilityRange$EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
        }

        boolean checkIntersect = true;
        if (intersect != null) {
            // The interval shares radiusFrom and radiusTo by reference rather than copying them.
            checkIntersect = intersect.evaluateInterval(new UtilityRange$Interval(radiusFrom, radiusTo)) != UtilityRange$EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
        }

        boolean checkInside = true;
        if (inside != null) {
            checkInside = inside.evaluateInterval(new UtilityRange$Interval(radiusFrom, radiusTo)) == UtilityRange$EvaluationResult.EVALUATION_RESULT_CONTAINED;
        }
        return checkStart && checkEnd && checkIntersect && checkInside;
    }
}
