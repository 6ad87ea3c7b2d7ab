package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

/**
 * Holder of the geographic space type used to test coordinates against configured areas.
 */
final class UtilitySpace {

    private UtilitySpace() {
    }

    /**
     * A coordinate belongs to the space when it falls inside any circle of any feature.
     */
    static class GeoSpace implements ISerializable {
        final ArraySet<Feature> features;

        GeoSpace(ArraySet<Feature> features) {
            this.features = features;
        }

        /**
         * Null features return false, and null circle sets, circles or centers are skipped. The first
         * matching circle ends the search.
         */
        boolean intersectWithCoordinate(double lat, double lng) {
            if(features == null) return false;
            for(Feature feature : features) {
                if(feature.circles == null) continue;
                for (Circle circle : feature.circles) {
                    if (circle == null) continue;
                    if (circle.center == null) continue;
                    if(circle.containsCoordinate(lat, lng)) {
                        return true;
                    }
                }
            }
            return false;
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
             * A missing center, center coordinate or radius means no coordinate is contained. The boundary is inclusive,
             * and the radius is compared with distanceTo directly, so it must be in that method's
             * unit.
             */
            boolean containsCoordinate(double lat, double lng) {
                if(center == null || center.lat == null || center.lng == null) return false;
                if(radius == null) return false;

                final WeldaTor.GeoPoint coordinate = new WeldaTor.GeoPoint(center.lat, center.lng);
                final WeldaTor.GeoPoint position = new WeldaTor.GeoPoint(lat, lng);
                final double dist = coordinate.distanceTo(position);

                return dist <= radius;
            }
        }

        /**
         * Boxed Doubles let lat and lng be missing.
         */
        static class Center implements ISerializable {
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
}
