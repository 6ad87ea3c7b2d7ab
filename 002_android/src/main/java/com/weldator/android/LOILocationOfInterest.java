/*
 * Groups location-of-interest objects under one LOITimeFrame.Type, kept as the enum's name and
 * read back with valueOf. Non-null items go into an ArraySet, and getPrimary scans it for the item
 * with the highest score. Each object carries an id, a visit duration, a position and a score, and
 * prints as a JSON-style object.
 */
package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import java.util.Set;

class LOILocationOfInterest implements ISerializable {

    private final String type;
    private final ArraySet<LOILocationOfInterestObject> items;


    LOILocationOfInterest(LOITimeFrame.Type type) {
        super();
        this.type = type.name();

        items = new ArraySet<>();
    }

    void add(LOILocationOfInterestObject item) {

        if (item == null) {
            return;
        }

        // ArraySet drops an item already present by equals; the item class shows no equals
        // override, so distinct objects with equal fields, such as a copy, are both kept.
        items.add(item);
    }

    LOITimeFrame.Type getType() {
        return LOITimeFrame.Type.valueOf(type);
    }

    Set<LOILocationOfInterestObject> getItems() {
        // Returns the live set, so callers that add or remove through it change this object.
        return items;
    }

    boolean isEmpty() {
        return this.items.isEmpty();
    }

    // Gets the highest score object
    @Nullable
    LOILocationOfInterestObject getPrimary() {
        try {
            LOILocationOfInterestObject highestScoreObject = null;

            for (LOILocationOfInterestObject item : items) {
                // Strict less-than keeps the first of equal scores in the set's iteration order:
                // scores 2, 5, 5 yield the first 5; an empty set yields null.
                if (highestScoreObject == null || highestScoreObject.getScore() < item.getScore()) {
                    highestScoreObject = item;
                }
            }
            return highestScoreObject;
        } catch (Throwable throwable) {
            // Any Throwable during the scan also yields null.
            return null;
        }
    }


    static class LOILocationOfInterestObject implements ISerializable {
        private final long id;
        private final float visitDuration;
        private final double lat;
        private final double lng;
        private final double score;

        LOILocationOfInterestObject(long id, float visitDuration, double lat, double lng, double score) {
            this.id = id;
            this.lat = lat;
            this.lng = lng;
            this.visitDuration = visitDuration;
            this.score = score;
        }

        float getVisitDuration() {
            return visitDuration;
        }

        double getScore() {
            return score;
        }

        double getLat() {
            return lat;
        }

        double getLng() {
            return lng;
        }

        long getId() {
            return id;
        }


        LOILocationOfInterestObject copy() {
            return new LOILocationOfInterestObject(this.id, this.visitDuration, this.lat, this.lng, this.score);
        }

        @NonNull
        @Override
        public String toString() {
            return "{\"id\":" + id + ",\"visitDuration\":" + visitDuration + ",\"lat\":" + lat + ",\"lng\":" + lng + ",\"score\":" + score + "}";
        }
    }
}
