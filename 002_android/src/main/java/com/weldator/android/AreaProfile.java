/*
 * Computes normalized areas under a profile curve on [0, 1]. The curve equals yZero * (x /
 * xZero)^alpha1 below xZero and yZero + (1 - yZero) * ((x - xZero) / (1 - xZero))^alpha2 above it.
 * The constructor precomputes the inverse of the total area, so every result is a fraction of the
 * whole curve. area() splits an interval at xZero and sums the branch integrals that partialArea
 * computes.
 */
package com.weldator.android;

final class AreaProfile implements WeightFunction{

    private final double alpha1;
    private final double alpha2;
    private final double xZero;
    private final double yZero;
    private final double normalizer;
    private final String description;


    AreaProfile(double xZero, double yZero, double alpha1, double alpha2) {
        this.yZero = yZero;
        this.xZero = xZero;
        this.alpha1 = alpha1;
        this.alpha2 = alpha2;
        // Inverse of the integral of both branches over [0, 1]. For example, xZero = yZero = 0.5
        // and alpha1 = alpha2 = 1 give a total of 0.375 + 0.125 = 0.5, so normalizer is 2.
        this.normalizer =  1/( yZero * ((1- xZero) + xZero / (1 + alpha1)) + (1 - yZero) * (1 - xZero) / (1 + alpha2) );
        this.description = "PROFILE TYPE: " + AreaProfile.class.getSimpleName() +
                "\nPARAMETERS " +
                "\nX_0: " + xZero +
                "\nY_0: " + yZero +
                "\nALPHA-1: " +alpha1 +
                "\nALPHA-2: " +alpha2 +
                "\nTOT AREA: " + 1.0/normalizer ;
    }


    /**
     * Extract a specific part of the normalized area subtended by the profile curve,
     * rounded to two decimals
     *
     * @param xMin lower boundary
     * @param xMax upper boundary
     * @param inner if true use the branch below xZero; if false the branch above xZero
     * @return the area of interest
     */
    private double partialArea(double xMin, double xMax, boolean inner){

        double areaNonLog, areaLin, alpha, coeff1, coeff2, areaTot;

        if(inner){
            alpha   = alpha1;
            coeff1  = yZero;
            coeff2  = xZero;
            areaLin = 0;
        } else {
            alpha   = alpha2;
            coeff1  = 1 - yZero;
            coeff2  = 1 - xZero;
            // The outer branch is integrated in the shifted coordinate x - xZero, and yZero is
            // added as a constant rectangle under the power term.
            xMin   -= xZero;
            xMax   -= xZero;
            areaLin = yZero * (xMax - xMin);
        }

        areaNonLog = coeff1 * Math.pow( 1 / coeff2, alpha) / (alpha + 1) *
                (Math.pow(xMax, alpha+1) - Math.pow(xMin, alpha+1));

        areaTot = areaLin + areaNonLog;
        areaTot *= normalizer;

        // Rounding happens on each call, so an interval that straddles xZero sums two separately
        // rounded halves.
        areaTot = Math.round(100.0 * areaTot) / 100.0;

        return areaTot;
    }


    @Override
    public String getDescription() {
        return description;
    }

    public double area(DoubleInterval interval){
        if (interval.lower >= xZero) {
            return partialArea(interval.lower, interval.upper, false);
        } else if (interval.upper <= xZero) {
            return partialArea(interval.lower, interval.upper, true);
        } else {
            return partialArea(interval.lower, xZero, true) +
                    partialArea(xZero, interval.upper, false);
        }
    }

    @Override
    public double[] area(DoubleInterval[] intervals) {
        double[] areas = new double[intervals.length];
        for(int i=0; i<intervals.length; i++){
            areas[i] = this.area(intervals[i]);
        }
        return areas;
    }

}
