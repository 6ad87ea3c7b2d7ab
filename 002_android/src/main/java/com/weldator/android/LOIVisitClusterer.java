/*
 * Groups visits into clusters of overlapping areas. addVisit first drops clusters for which
 * deleteOldVisits(60) leaves nothing. It then wraps the new visit in a single-visit cluster,
 * merges that with the first existing cluster whose circle overlaps, and keeps merging overlapping
 * pairs until none remain, changing and returning the caller's set. A merge weights the new centre
 * and radius by the two clusters' total visit durations. Areas are created reflectively from the
 * class given to the constructor.
 */
package com.weldator.android;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.Set;

class LOIVisitClusterer<CLUSTER_AREA extends LOIArea> {

    private final Class<CLUSTER_AREA> areaClass;

    LOIVisitClusterer(Class<CLUSTER_AREA> clusterAreaClass) {
        areaClass = clusterAreaClass;
    }

    /**
     * The area class needs an accessible no-argument constructor; any failure while instantiating
     * returns null.
     */
    private CLUSTER_AREA createArea() {
        CLUSTER_AREA area;
        try {
            area = areaClass.newInstance();
        } catch (Throwable ignored) {
            return null;
        }
        return area;
    }

    private boolean areClusterable(LOIVisitCluster a, LOIVisitCluster b) {
        return areOverlapping(a.getArea(), b.getArea());
    }

    private LOIVisitCluster mergeClusters(LOIVisitCluster a, LOIVisitCluster b) {
        CLUSTER_AREA clusterArea = createArea();
        double aDuration = a.getVisitsDuration();
        double bDuration = b.getVisitsDuration();

        /* retrieves distance from the two centers */
        double distance = haversineDistance(a.getArea().getCenter().getLat(), a.getArea().getCenter().getLng(), b.getArea().getCenter().getLat(), b.getArea().getCenter().getLng());

        /* center and radius weighted by the visits duration of the two clusters */
        Double center_lat = weightedLatitude(a.getArea().getCenter().getLat(), b.getArea().getCenter().getLat(), aDuration, bDuration);
        Double center_lng = weightedLongitude(a.getArea().getCenter().getLng(), b.getArea().getCenter().getLng(), aDuration, bDuration);
        Double radius = weightedRadius(a.getArea().getRadius(), b.getArea().getRadius(), distance, aDuration, bDuration);
        clusterArea.build(center_lat, center_lng, radius);
        clusterArea.build(null); /* merged points are not computed */
        Logger.debug("LOI-MANAGER-CLUSTERING", "Merging cluster " + b.toString() + " into cluster " + a.toString());
        // The merged cluster keeps the id of a, which in addVisit is the existing cluster, so that
        // id survives when a new visit joins it.
        LOIVisitCluster cluster = new LOIVisitCluster(a.getId(), clusterArea);
        cluster.addVisits(a.getVisits());
        cluster.addVisits(b.getVisits());
        Logger.debug("LOI-MANAGER-CLUSTERING", "Merged cluster is " + cluster.toString());
        return cluster;
    }

    private void removeEmptyClusters(Set<LOIVisitCluster> clusters) {
        Iterator<LOIVisitCluster> i = clusters.iterator();
        while(i.hasNext()) {
            LOIVisitCluster cluster = i.next();
            // Removal goes through the iterator so the set can be changed while it is being
            // walked.
            if(cluster.deleteOldVisits(60) == 0) {
                Logger.debug("LOI-MANAGER-CLUSTERING", "Removing cluster " + cluster.toString() + " because is empty");
                i.remove();
            }
        }
    }

    private void mergeOverlappingClusters(Set<LOIVisitCluster> clusters) {
        LOIVisitCluster a2 = null;
        LOIVisitCluster b2 = null;
        LOIVisitCluster newCluster2 = null;
        // Only the first overlapping pair is merged per call. The set is changed after both loops
        // end, then the method recurses. Each merge replaces two clusters with one, so the
        // recursion stops once no pair overlaps.
        for(LOIVisitCluster a : clusters) {
            for(LOIVisitCluster b : clusters) {
                if(a.equals(b))
                    continue;
                if(areClusterable(a, b)) {
                    a2 = a;
                    b2 = b;
                    newCluster2 = mergeClusters(a, b);
                    break;
                }
            }
            if(newCluster2 != null)
                break;
        }
        if(newCluster2 != null) {
            clusters.remove(a2);
            clusters.remove(b2);
            clusters.add(newCluster2);
            mergeOverlappingClusters(clusters);
        }
    }

    private boolean areOverlapping(@NonNull LOIArea a, @NonNull LOIArea b) {
        /* checks only against circles */
        if(a.getRadius() != null && b.getRadius() != null) {
            WeldaTor.GeoPoint aP = new WeldaTor.GeoPoint(a.getCenter().getLat(), a.getCenter().getLng());
            WeldaTor.GeoPoint bP = new WeldaTor.GeoPoint(b.getCenter().getLat(), b.getCenter().getLng());
            double distance = aP.distanceTo(bP);
            // Circles that just touch count as overlapping: radii 100 and 50 with centres 150
            // apart give 150 >= 150.
            return a.getRadius() + b.getRadius() >= distance;
        } else if((a.getRadius() != null && b.getPoints() != null) || (a.getPoints() != null && b.getRadius() != null))
            return false;
        else if(a.getPoints() != null) {
            if(b.getPoints() != null) {
                /* overlapping of polygons is not checked */
                return false;
            } else
                return false;
        }

        return false;
    }

    private Double weightedLongitude(Double avgLongitude1, Double avgLongitude2, Double n1, Double n2) {
        /* manages longitude close to 180 */

        if (Math.abs(avgLongitude1 - avgLongitude2) > 180.0) {
            // The negative value is shifted up by 360 so both lie on one side of the antimeridian.
            // For example, 170 and -160 with equal weights become 170 and 200, and their mean of
            // 185 is mapped back to -175.
            if (avgLongitude1 < 0.0)
                avgLongitude1 += 360.0;
            else
                avgLongitude2 += 360.0;
        }

        Double val = (avgLongitude1 * n1 + avgLongitude2 * n2) / (n1 + n2);
        if (val > 180.0)
            val -= 360.0;

        return val;
    }

    private Double weightedLatitude(Double avgLatitude1, Double avgLatitude2, Double n1, Double n2) {
        return (avgLatitude1 * n1 + avgLatitude2 * n2) / (n1 + n2);
    }

    private double haversineDistance(Double a_center_lat, Double a_center_lng, Double b_center_lat, Double b_center_lng) {
        // Mean Earth radius in metres, so the result is a great-circle distance in metres.
        double R = 6371000.0;
        double dLat = Math.toRadians(a_center_lat - b_center_lat);
        double dLon = Math.toRadians(a_center_lng - b_center_lng);
        double h = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(a_center_lat)) * Math.cos(Math.toRadians(b_center_lat)) * Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1-h));
        return R * c;
    }

    private Double weightedRadius(Double r1, Double r2, Double distance, Double n1, Double n2) {
        // The heavier cluster's radius is the base, and a tie takes r2. The base grows by the
        // lighter cluster's share of the centre distance: r1 100, r2 50, distance 60 and durations
        // 3 and 1 give 100 + 60 * 1/4 = 115.
        Double radius = n1 > n2 ? r1 : r2;

        return radius + distance * (Math.min(n1, n2) / (n1 + n2));
    }

    Set<LOIVisitCluster> addVisit(Visit<?> visit, Set<LOIVisitCluster> clusters) {

        // Clusters left empty by deleteOldVisits are pruned before matching, so the visit cannot
        // join one of them.
        removeEmptyClusters(clusters);

        Logger.debug("LOI-MANAGER-CLUSTERING", "Processing visit " + visit.toString());

        CLUSTER_AREA visitArea = createArea();
        // The visit's area keeps both its circle and its points, whereas merged areas keep only a
        // circle.
        visitArea.build(visit.getArea().getCenter().getLat(), visit.getArea().getCenter().getLng(), visit.getArea().getRadius());
        visitArea.build(visit.getArea().getPoints());

        LOIVisitCluster newCluster = new LOIVisitCluster(visitArea);
        newCluster.addVisit(new LOIVisitCluster.LOIVisitClusterObject(visit.getStartSeconds(), visit.getEndSeconds(), visit.getOffsetSeconds()));

        /* the new cluster is added as is unless it is merged into an existing one */
        LOIVisitCluster newCluster2 = newCluster;

        LOIVisitCluster a2 = null;
        // Only the first overlapping cluster is merged here; any further overlaps are resolved by
        // mergeOverlappingClusters below.
        for(LOIVisitCluster a : clusters)
            if(areClusterable(newCluster, a)) {
                a2 = a;
                newCluster2 = mergeClusters(a, newCluster);
                break;
            }

        if(a2 != null)
            clusters.remove(a2);
        if(newCluster2 != null)
            clusters.add(newCluster2);

        mergeOverlappingClusters(clusters);

        return clusters;
    }

}
