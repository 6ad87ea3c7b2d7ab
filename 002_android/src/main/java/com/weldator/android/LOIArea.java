/*
 * Describes an area of interest either as a center with a radius or as a set of points; each
 * subclass decides which build call fills it and how getSurface measures it. The circular subclass
 * keeps center and radius only, ignores point sets and reports no points. LOICoordinates holds one
 * latitude and longitude pair and prints it as a JSON-style object.
 */
package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import java.util.Set;

abstract class LOIArea implements ISerializable {

    private LOICoordinates center;
    private Double radius;
    private Set<LOICoordinates> points;


    abstract void build(double centerLat, double centerLng, double radiusMeters);

    abstract void build(Set<LOICoordinates> points);

    abstract double getSurface();

    @Nullable
    Double getRadius() {
        return radius;
    }


    void setRadius(Double radius) {
        this.radius = radius;
    }

    @Nullable
    Set<LOICoordinates> getPoints() {
        return points;
    }

    /**
     * Copies the given set into a new ArraySet, so later changes to the caller's set leave this
     * area unchanged; null clears the points.
     */
    void setPoints(Set<LOICoordinates> points) {
        if (points == null) {
            this.points = null;
        } else
            this.points = new ArraySet<>(points);
    }

    @NonNull
    LOICoordinates getCenter() {
        // Stays null until setCenter runs, directly or through the circular build, and toString
        // reads it, so build must come first.
        return center;
    }

    void setCenter(double lat, double lng) {
        this.center = new LOICoordinates(lat, lng);
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Reports the point count rather than the points: a circle of radius 15 prints
        // "radius":15.0 and "points":null.
        b.append("{\"center\":")
                .append(center.toString())
                .append(",\"radius\":")
                .append(radius == null ? "null" : radius.toString())
                .append(",\"points\":")
                .append(points == null ? "null" : points.size())
                .append("}");
        return b.toString();
    }

    static class LOICoordinates implements ISerializable {
        private final Double lat;
        private final Double lng;

        LOICoordinates(Double lat, Double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        Double getLat() {
            return lat;
        }

        Double getLng() {
            return lng;
        }

        @NonNull
        @Override
        public String toString() {
            return "{" + "\"lat\":" + getLat() + ",\"lng\":" + getLng() + "}";
        }
    }

    static class LOICircularArea extends LOIArea {

        static final double DEFAULT_RADIUS_METERS = 15;

        @Override
        public double getSurface() {
            // Computes pi times radius squared, so the default 15 m radius gives about 706.9
            // square meters; getRadius is unboxed here, so build must have set it.
            return getRadius() * getRadius() * Math.PI;
        }

        @Override
        void build(double centerLat, double centerLng, double radiusMeters) {
            this.setRadius(radiusMeters);
            this.setCenter(centerLat, centerLng);
        }

        @Override
        void build(Set<LOICoordinates> points) {
            // polygons are not handled by a circular area
        }

        @Nullable
        @Override
        Double getRadius() {
            return super.getRadius();
        }

        @Nullable
        @Override
        public Set<LOICoordinates> getPoints() {
            return null;
        }

    }
}
