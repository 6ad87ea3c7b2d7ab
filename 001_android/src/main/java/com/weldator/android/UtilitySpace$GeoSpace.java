/*
 * Tests whether a latitude/longitude point lies inside a geographic area described as a set of
 * features, each holding a set of circles with a center and a radius. intersectWithCoordinate
 * walks every feature and circle and delegates the distance test to Circle.containsCoordinate,
 * returning true at the first hit. Null collections and circles are skipped, and a circle with
 * missing data never matches. Each class's toString writes its fields as a JSON-style object, with
 * null written literally.
 */
package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

class UtilitySpace$GeoSpace implements ISerializable {
    final ArraySet<Feature> features;

    UtilitySpace$GeoSpace(ArraySet<Feature> features) {
        this.features = features;
    }

    /**
     * Returns false when no features are set. The result is an OR over all circles, so overlapping
     * circles or repeated features do not change it.
     */
    boolean intersectWithCoordinate(double latitude, double longitude) {
        if (features == null) {
            return false;
        } else {
            for (Feature feature: features) {
                if (feature.circles == null) {
                    continue;
                } else {
                    for (Circle circle: feature.circles) {
                        if (circle == null || circle.center == null) {
                            continue;
                        }
                        if (circle.containsCoordinate(latitude, longitude))
                            return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public @NonNull String toString() {
        return "{\"features\":" + (features == null ? "null" : features.toString()) + "}";
    }

    static class Feature implements ISerializable {
        final ArraySet<Circle> circles;

        Feature(ArraySet<Circle> circles) {
            this.circles = circles;
        }

        @Override
        public @NonNull String toString() {
            return "{\"circles\":" + (circles == null ? "null" : circles.toString()) + "}";
        }
    }

    static class Circle implements ISerializable {
        final Center center;
        /**
         * Boxed so it can be absent; a null radius makes the circle match nothing.
         */
        final Double radius;

        Circle(Center center, Double radius) {
            this.center = center;
            this.radius = radius;
        }

        @Override
        public @NonNull String toString() {
            return "{\"center\":" + (center == null ? "null" : center.toString()) + ",\"radius\":" + (radius == null ? "null" : radius.toString()) + "}";
        }

        /**
         * The boundary is inclusive: a point exactly one radius from the center counts as inside.
         * The radius must use the same unit that GeoPoint.distanceTo returns.
         */
        boolean containsCoordinate(double latitude, double longitude) {
            if (center == null || center.lat == null || center.lng == null) {
                return false;
            }

            if (radius == null) {
                return false;
            }

            WeldaTor.GeoPoint centerPoint = new WeldaTor.GeoPoint(center.lat, center.lng);
            WeldaTor.GeoPoint pointInMyLocationSpace = new WeldaTor.GeoPoint(latitude, longitude);

            return centerPoint.distanceTo(pointInMyLocationSpace) <= radius;
        }
    }

    static class Center implements ISerializable {
        /**
         * Boxed values; containsCoordinate rejects the center when either one is null.
         */
        final Double lat;
        final Double lng;

        Center(Double lat, Double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public @NonNull String toString() {
            return "{\"lat\":" + (lat == null ? "null" : lat.toString()) + ",\"lng\":" + (lng == null ? "null" : lng.toString()) + "}";
        }
    }
}
